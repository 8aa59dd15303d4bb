/*
 * Exercises the whole explorer: it builds a Main window on the event thread and runs its panel's
 * drawing loop on a daemon thread. Before each test it waits until that loop is idle. Mouse events
 * and button clicks are sent straight to the panel. Its output is then checked through buf, or
 * through an offscreen repaint kept in painted. The save tests replace the file chooser with one
 * that approves a fixed file at once. They also install a JNLP service manager stub, used when no
 * chooser is set. After each test all frames are disposed, so windows from one test do not leak
 * into the next.
 */
package mandelbrot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.jnlp.FileContents;
import javax.jnlp.FileSaveService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainPanelTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  Main main;
  MainPanel panel;
  /**
   * Runs panel.run, and idle() reads its thread state to tell when drawing is done.
   */
  Thread drawing;
  /**
   * Holds the last offscreen render made by paint(), used to check overlays that buf does not
   * contain.
   */
  BufferedImage painted;

  @Before
  public void start() throws Exception {
    // Swing components are built on the event dispatch thread, and invokeAndWait blocks until main
    // is assigned.
    onEdt(() -> main = new Main());
    panel = main.mainPanel;
    drawing = new Thread(panel::run);
    // As a daemon, the drawing thread does not keep the JVM alive after the tests end.
    drawing.setDaemon(true);
    drawing.start();
    await(this::idle);
  }

  @After
  public void close() throws Exception {
    onEdt(() -> {
      for (Frame f : Frame.getFrames()) f.dispose();
    });
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 10 ms up to 1000 times, about ten seconds. The final assert turns a timeout into
    // a failure instead of a hang.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    assertTrue(condition.getAsBoolean());
  }

  static int rgb(MainPanel p, int x, int y) {
    // Masking off alpha leaves 24-bit RGB, and a missing buffer reads as 0, the same black as
    // points in the set.
    return p.buf == null ? 0 : p.buf.getRGB(x, y) & 0xFFFFFF;
  }

  // the drawing thread sleeps once the whole view is drawn
  boolean idle() { return drawing.getState() == Thread.State.TIMED_WAITING && !panel.modified; }

  static void onEdt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

  /**
   * Calls paintComponent directly into an image of the panel's current size, so it needs no
   * visible screen.
   */
  void paint() {
    painted = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
    panel.paintComponent(painted.getGraphics());
  }

  void mouse(int id, int button, int x, int y) {
    // Any button other than 1 gets the button-3 mask, which is enough for the two buttons these
    // tests use.
    int mask = button == 1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
    panel.dispatchEvent(new MouseEvent(panel, id, 0, mask, x, y, 1, false, button));
    paint();
  }

  static JFileChooser chooser(File f) {
    // The dialog is never shown: it approves at once and returns the given file.
    return new JFileChooser() {
      @Override
      public int showSaveDialog(Component parent) { return APPROVE_OPTION; }

      @Override
      public File getSelectedFile() { return f; }
    };
  }

  @Test
  public void startDrawsTheSet() {
    assertEquals("Mandelbrot", main.getTitle());
    // The view starts with a scale of 3/960 per pixel around -0.5. So column 640 maps to -0.5 +
    // 160·3/960 = 0, and column 0 maps to -0.5 - 480·3/960 = -2.
    assertEquals(960, panel.buf.getWidth());
    assertEquals(640, panel.buf.getHeight());
    // c = 0 lies in the set, c = -2 + i far outside
    assertEquals(0, rgb(panel, 640, 319));
    assertNotEquals(0, rgb(panel, 0, 0));
  }

  @Test
  public void leftDragPansAndShowsThePointer() throws Exception {
    double s = panel.scale;
    onEdt(() -> {
      mouse(MouseEvent.MOUSE_MOVED, 1, 500, 300);
      mouse(MouseEvent.MOUSE_PRESSED, 1, 500, 300);
      mouse(MouseEvent.MOUSE_DRAGGED, 1, 540, 330);
    });
    // A drag of (+40, +30) pixels moves xc from -0.5 to -0.5 - 40s and yc from 0 to +30s.
    assertEquals(-.5 - 40*s, panel.xc, 1e-15);
    assertEquals(30*s, panel.yc, 1e-15);
    assertEquals(panel.xc, panel.xcSelector.getValue(), 0);
    assertEquals(panel.yc, panel.ycSelector.getValue(), 0);
    // While a button is held, a dark blue pointer pixel (0,0,120) is drawn just above the cursor,
    // and the release removes it.
    assertEquals(new Color(0, 0, 120).getRGB(), painted.getRGB(540, 329));
    onEdt(() -> mouse(MouseEvent.MOUSE_RELEASED, 1, 540, 330));
    assertNotEquals(new Color(0, 0, 120).getRGB(), painted.getRGB(540, 329));
  }

  @Test
  public void rightDragZooms() throws Exception {
    onEdt(() -> {
      mouse(MouseEvent.MOUSE_MOVED, 3, 300, 300);
      mouse(MouseEvent.MOUSE_PRESSED, 3, 300, 300);
      mouse(MouseEvent.MOUSE_DRAGGED, 3, 300, 250);
    });
    // An upward drag of 50 pixels multiplies the scale by 0.99 per pixel: 3/960 · 0.99^50 ≈
    // 0.00189.
    assertEquals(3./960*Math.pow(.99, 50), panel.scale, 1e-15);
    assertEquals(panel.scale, panel.scaleSelector.getValue(), 0);
  }

  /**
   * Calls the focus listeners by hand, since a test cannot rely on getting real keyboard focus.
   */
  static void leave(Component c) {
    for (FocusListener l : c.getFocusListeners()) l.focusLost(new FocusEvent(c, FocusEvent.FOCUS_LOST));
  }

  @Test
  public void valueFieldsSetTheView() throws Exception {
    onEdt(() -> {
      panel.xcSelector.field.setText("0.25");
      // Enter commits the xc text, and the focus loss below commits yc the same way.
      panel.xcSelector.field.postActionEvent();
      panel.ycSelector.field.setText("0.5");
      leave(panel.ycSelector.field);
      // One step up from 100 iterations gives 158, about 100·10^0.2.
      panel.itSelector.inc.doClick();
      paint();
    });
    assertEquals(.25, panel.xc, 0);
    assertEquals(.5, panel.yc, 0);
    assertEquals(158, panel.maxIt);
  }

  @Test
  public void numberSelectorRules() throws Exception {
    onEdt(() -> {
      // Text that does not parse is dropped, and the field is rewritten with the last valid value.
      panel.itSelector.field.setText("many");
      panel.itSelector.field.postActionEvent();
      assertEquals(100, panel.itSelector.getValue(), 0);
      assertEquals("100", panel.itSelector.field.getText());
      // Values below the lower bound are clamped: 0 iterations become 1, and a scale of 1e-30
      // becomes 1e-20.
      panel.itSelector.field.setText("0");
      panel.itSelector.field.postActionEvent();
      assertEquals(1, panel.itSelector.getValue(), 0);
      panel.scaleSelector.field.setText("1e-30");
      panel.scaleSelector.field.postActionEvent();
      assertEquals(1e-20, panel.scaleSelector.getValue(), 0);
      panel.scaleSelector.setValue(1);
      // A step down divides by 10^0.2, so a scale of 1 becomes about 0.631.
      panel.scaleSelector.dec.doClick();
      assertEquals(Math.pow(10, -.2), panel.scaleSelector.getValue(), 1e-15);
      paint();
      panel.xcSelector.inc.doClick();
      // The xc step adds ten times the scale just set: -0.5 + 10·10^-0.2.
      assertEquals(-.5 + 10*Math.pow(10, -.2), panel.xcSelector.getValue(), 1e-15);
    });
  }

  @Test
  public void helpToggleShowsTheHelpText() throws Exception {
    String text;
    // The expected text is the UTF-8 resource Mandelbrot.txt beside MainPanel, which the help area
    // must show unchanged.
    try (InputStream in = MainPanel.class.getResourceAsStream("Mandelbrot.txt")) {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    onEdt(() -> {
      panel.help.doClick();
      paint();
    });
    assertTrue(panel.helpFrame.isVisible());
    assertEquals("Mandelbrot Help/About", panel.helpFrame.getTitle());
    assertEquals(text, panel.helpTextArea.getText());
    onEdt(() -> {
      // Closing the help window must both hide it and deselect the toggle button.
      panel.helpFrame.dispatchEvent(new WindowEvent(panel.helpFrame, WindowEvent.WINDOW_CLOSING));
      paint();
    });
    assertFalse(panel.help.isSelected());
    assertFalse(panel.helpFrame.isVisible());
  }

  /**
   * Returns the first displayable NewWindowThread frame, or null until one exists. Frames disposed
   * by earlier tests are skipped.
   */
  MainPanel.NewWindowThread newWindow() {
    for (Frame f : Frame.getFrames()) {
      if (f instanceof MainPanel.NewWindowThread && f.isDisplayable()) return (MainPanel.NewWindowThread)f;
    }
    return null;
  }

  @Test
  public void newWindowOpensASecondExplorer() throws Exception {
    onEdt(() -> panel.newWindow.doClick());
    // the same view as the first window's, down to its last pixel drawn
    await(() -> newWindow() != null && rgb(newWindow().mainPanel, 959, 0) == rgb(panel, 959, 0));
    assertEquals("Mandelbrot (new window)", newWindow().getTitle());
    assertTrue(newWindow().isVisible());
    assertNotSame(panel, newWindow().mainPanel);
  }

  @Test
  public void randomizeColorsRedraws() throws Exception {
    // Pixel (959, 0) lies outside the set, so its color depends on rnd. Pixel (640, 319) is c = 0
    // and must stay black.
    int rnd = panel.rnd, before = rgb(panel, 959, 0);
    onEdt(() -> panel.randomizeColors.doClick());
    assertNotEquals(rnd, panel.rnd);
    // The redraw happens on the drawing thread, so the test waits for it before reading pixels.
    await(this::idle);
    assertNotEquals(before, rgb(panel, 959, 0));
    assertEquals(0, rgb(panel, 640, 319));
  }

  @Test
  public void saveWritesPng() throws Exception {
    // A name with no extension gets ".png" added. "b.PNG" already ends in png, ignoring case, so
    // it keeps its name.
    panel.jfc = chooser(new File(tmp.getRoot(), "view"));
    onEdt(() -> panel.saveImage.doClick());
    BufferedImage img = ImageIO.read(new File(tmp.getRoot(), "view.png"));
    assertEquals(960, img.getWidth());
    assertEquals(640, img.getHeight());
    panel.jfc = chooser(new File(tmp.getRoot(), "b.PNG"));
    onEdt(() -> panel.saveImage.doClick());
    assertTrue(new File(tmp.getRoot(), "b.PNG").isFile());
    assertFalse(new File(tmp.getRoot(), "b.PNG.png").exists());
  }

  @Test
  public void saveFailureShowsMessage() throws Exception {
    String[] shown = new String[1];
    // The override records the message instead of showing a dialog. A directory that does not
    // exist makes the write fail.
    MainPanel p = new MainPanel() {
      @Override
      void showSaveErrorMessage(String text) { shown[0] = text; }
    };
    p.buf = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    p.jfc = chooser(new File(tmp.getRoot(), "missing/x"));
    onEdt(() -> p.saveImage.doClick());
    assertEquals("Unable to Save Image", shown[0]);
  }

  @Test
  public void webStartSavesThroughFileSaveService() throws Exception {
    // saved[0] gets the offered extensions and saved[1] the streamed image bytes.
    Object[] saved = new Object[2];
    FileSaveService fss = new FileSaveService() {
      public FileContents saveFileDialog(String dir, String[] ext, InputStream in, String name) throws java.io.IOException {
        saved[0] = ext;
        saved[1] = in.readAllBytes();
        return null;
      }

      public FileContents saveAsFileDialog(String dir, String[] ext, FileContents contents) { return null; }
    };
    ServiceManager.setServiceManagerStub(new ServiceManagerStub() {
      // Only the FileSaveService name resolves; every other lookup returns null.
      public Object lookup(String name) { return "javax.jnlp.FileSaveService".equals(name) ? fss : null; }

      public String[] getServiceNames() { return null; }
    });
    // With no chooser set, saving goes through the JNLP FileSaveService instead.
    panel.jfc = null;
    onEdt(() -> panel.saveImage.doClick());
    assertArrayEquals(new String[]{ "png" }, (String[])saved[0]);
    BufferedImage img = ImageIO.read(new ByteArrayInputStream((byte[])saved[1]));
    assertEquals(960, img.getWidth());
    assertEquals(640, img.getHeight());
  }
}
