/*
 * Renders the Mandelbrot set into an off-screen image and lets the user pan, zoom, recolour and
 * save it. Two threads share the view fields. The thread that calls run loops forever, redrawing
 * the whole image whenever modified is set. A Swing timer repaints every 20 ms, and each
 * paintComponent polls Input, applies mouse drags and selector edits to the view, and raises
 * modified on any change. The pixel loops check modified, so a change during drawing abandons the
 * current pass and restarts it with the new view.
 */
package mandelbrot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.jnlp.FileSaveService;
import javax.jnlp.ServiceManager;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class MainPanel extends JPanel implements ActionListener {

  int windowW = 960, windowH = 640;
  int maxIt = 100;
  /**
   * scale is the complex-plane width of one pixel; the start value makes the default 960-pixel
   * window span 3 units, centred on -0.5.
   */
  double xc = -.5, yc = 0, scale = 3./windowW;
  /**
   * Set by painting and by buttons to request a redraw; run clears it before drawing, and the
   * pixel loops stop early once it is set again.
   */
  boolean modified = true;
  Input input = null;
  BufferedImage buf;
  Timer timer;
  Random r;
  Font monoFont;
  JPanel subPanel;
  JToggleButton help;
  JFileChooser jfc;
  JFrame helpFrame;
  JTextArea helpTextArea;
  JScrollPane helpScrollPane;
  JButton newWindow, randomizeColors, saveImage;
  NumberSelector itSelector, scaleSelector, xcSelector, ycSelector;

  /**
   * Mouse position at the previous paint, used to turn motion into pan and zoom amounts.
   */
  int oldMouseX, oldMouseY;

  /**
   * Colour multiplier whose three low bytes act as red, green and blue steps; Randomize Colors
   * replaces it.
   */
  int rnd = 1509665;

  final JLabel addJLabel(JComponent c, String name, int x, int y, int w, int h) {
    JLabel j = new JLabel(name, SwingConstants.CENTER);
    j.setForeground(Color.white);
    j.setBounds(x, y, w, h);
    c.add(j);
    return j;
  }

  final JButton addJButton(JComponent c, String name, int x, int y, int w, int h) {
    JButton j = new JButton(name);
    j.setMargin(new Insets(0, 0, 0, 0));
    j.setBounds(x, y, w, h);
    j.setFocusable(false);
    c.add(j);
    return j;
  }

  /**
   * Labelled text field with + and - buttons that holds one double clamped to [min, max];
   * paintComponent reads getValue each frame to pick up edits.
   */
  class NumberSelector {
    JLabel label;
    JTextField field;
    JButton inc;
    JButton dec;
    double value = 0.;
    double min = -Double.MAX_VALUE, max = Double.MAX_VALUE;
    String format;
    boolean scaled = true;
    /**
     * In scaled mode the buttons multiply or divide by 10^step, so the default 0.2 gives a factor
     * of about 1.585 and five clicks change one decade; unscaled mode adds or subtracts step.
     */
    double step = 1/5.;

    private void textToDouble() {

      double v;

      try {
        v = Double.parseDouble(field.getText());
      }
      catch(NumberFormatException n) {
        // Unparseable text falls back to the current value, and setValue rewrites the field, so
        // bad input simply reverts.
        v = value;
      }

      setValue(v);
    }

    NumberSelector(JComponent c, String Label, String Format, double Value, int x, int y, int w, int h) {

      label = addJLabel(c, Label, x, y, w - 20, 15);
      format = Format;
      field = new JTextField();
      field.setHorizontalAlignment(SwingConstants.RIGHT);
      setValue(Value);
      field.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) { textToDouble(); }
      });
      field.addFocusListener(new FocusListener() {
        public void focusGained(FocusEvent event) {}
        // Losing focus commits the text as well, not only pressing Enter.
        public void focusLost(FocusEvent e) { textToDouble(); }
      });
      field.setBounds(x, y + 15, w - 20, h - 15);
      c.add(field);
      inc = addJButton(c, "+", x + w - 20, y, 20, h/2);
      inc.setFocusable(false);
      inc.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (scaled) {
            setValue(value*Math.pow(10., step));
          } else {
            setValue(value + step);
          }
        }
      });
      dec = addJButton(c, "-", x + w - 20, y + h - h/2, 20, h/2);
      dec.setFocusable(false);
      dec.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (scaled) {
            setValue(value/Math.pow(10., step));
          } else {
            setValue(value - step);
          }
        }
      });
    }

    void setMinimum(double Min) { min = Min; }

    void setMaximum(double Max) { max = Max; }

    void setScaled(boolean scaled) { this.scaled = scaled; }

    void setStep(double step) { this.step = step; }

    final void setValue(double Value) {

      value = Value;

      // Clamps to the range before formatting, so the field shows the value actually stored.
      if (value < min) {
        value = min;
      }
      else if (value > max) {
        value = max;
      }

      field.setText(String.format(format, value));
    }

    double getValue() { return value; }
  }

  public MainPanel() {

    super();

    setLayout(null);
    setBackground(Color.black);
    setPreferredSize(new Dimension(windowW, windowH));
    timer = new Timer(20, this);
    timer.start();
    r = new Random();

    try {
      // If the font resource is missing or cannot be read, the exception leaves monoFont null and
      // the help text keeps the default font.
      InputStream is = getClass().getResourceAsStream("SVBasicManual.ttf");
      monoFont = Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(15.f);
    }
    catch (Exception e) {
      monoFont = null;
    }

    // help

    subPanel = new JPanel();
    subPanel.setBounds(5, 5, 130, 361);
    subPanel.setBackground(Color.black);
    subPanel.setLayout(null);
    add(subPanel);

    help = new JToggleButton("Help / About");
    help.setMargin(new Insets(0, 0, 0, 0));
    help.setBounds(5, 5, 120, 30);
    help.setFocusable(false);
    subPanel.add(help);

    helpTextArea = new JTextArea();
    helpTextArea.setEditable(false);
    helpTextArea.setBorder(BorderFactory.createEmptyBorder(16, 16, 0, 0));
    if (monoFont != null) helpTextArea.setFont(monoFont);
    helpScrollPane = new JScrollPane(helpTextArea);
    helpFrame = new JFrame();
    helpFrame.setTitle("Mandelbrot Help/About");
    helpFrame.add(helpScrollPane);

    // Closing the help window from its title bar unselects the toggle; otherwise the next paint
    // would see it selected and show the window again.
    helpFrame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        help.setSelected(false);
      }
    });

    try {
      InputStream is = getClass().getResourceAsStream("Mandelbrot.txt");
      String line;
      BufferedReader in = new BufferedReader(new InputStreamReader(is));
      while ((line = in.readLine()) != null) helpTextArea.append(line + "\n");
      in.close();
    }
    catch (Exception e) {
      helpTextArea.append("error reading help.txt\n");
    }

    // open a new window running its own thread

    newWindow = addJButton(subPanel, "New Window", 5, 45, 120, 30);
    newWindow.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Opens the new window 25 pixels right of and below this panel's location. Its render loop
        // starts on a separate thread because run never returns.
        NewWindowThread w = new NewWindowThread(getLocation().x + 25, getLocation().y + 25);
        (new Thread(w)).start();
      }
    });

    // random color pallet

    randomizeColors = addJButton(subPanel, "Randomize Colors", 5, 85, 120, 30);
    randomizeColors.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int add, rndMax;
        // Each colour byte becomes add + nextInt(rndMax), with add in 2..8 and rndMax in 5..19, so
        // each byte lies between 2 and 26. For example, bytes 10, 4 and 7 give rnd = 10 + 4*256 +
        // 7*65536 = 459786.
        add = 2 + r.nextInt(7);
        rndMax = 5 + r.nextInt(15);
        rnd = add + r.nextInt(rndMax) +
                 (add + r.nextInt(rndMax))*256 +
                 (add + r.nextInt(rndMax))*65536;
        // Forces a full redraw with the new colours.
        modified = true;
      }
    });

    // save a picture

    try {
      // If the chooser cannot be created, jfc stays null and saving goes through the JNLP file
      // save service instead.
      jfc = new JFileChooser(new File("."));
      jfc.setDialogTitle("Save image using png format.");
    }
    catch (Exception e) {
      jfc = null;
    }

    saveImage = addJButton(subPanel, "Save As png Image", 5, 125, 120, 30);
    saveImage.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        // Nothing has been rendered yet, so there is nothing to save.
        if (buf == null) return;

        if (jfc != null) {

          try {
            // an application
            int returnVal = jfc.showSaveDialog(MainPanel.this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
              File f = jfc.getSelectedFile();
              // The extension test ignores case, so image.PNG is kept as is while image gets .png
              // appended.
              if (!f.getPath().toLowerCase().endsWith(".png")) {
                f = new File(f.getPath() + ".png");
              }
              ImageIO.write(buf, "png", f);
            }
          }
          catch (Exception ex) {
            showSaveErrorMessage("Unable to Save Image");
          }
        }

        else {
          try {
            // a web start application
            FileSaveService fss = (FileSaveService)ServiceManager.lookup("javax.jnlp.FileSaveService");
            // The service takes a stream, so the image is first encoded to PNG bytes in memory.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(buf, "png", out);
            fss.saveFileDialog(null, new String[]{ "png" }, new ByteArrayInputStream(out.toByteArray()), null);
          }
          catch (Exception ex) {
            showSaveErrorMessage("Unable to Save Image");
          }
        }
      }
    });

    // control the values

    itSelector = new NumberSelector(subPanel, "Max Iterations", "%1.0f", maxIt, 5, 165, 120, 40);
    // paintComponent truncates this value to int for maxIt, and the minimum keeps it at one
    // iteration or more.
    itSelector.setMinimum(1.);

    scaleSelector = new NumberSelector(subPanel, "Pixel Scale", "%9.8e", scale, 5, 215, 120, 40);
    // Keeps the pixel scale positive, so repeated division by the - button stops at this floor
    // instead of reaching zero.
    scaleSelector.setMinimum(1e-20);

    xcSelector = new NumberSelector(subPanel, "X Center", "%13.11f", xc, 5, 265, 120, 40);
    // The centre buttons move by ten pixels' worth of the plane; paintComponent refreshes this
    // step whenever the scale changes.
    xcSelector.setStep(10.*scale);
    xcSelector.setScaled(false);

    ycSelector = new NumberSelector(subPanel, "Y Center", "%13.11f", yc, 5, 315, 120, 40);
    ycSelector.setStep(10.*scale);
    ycSelector.setScaled(false);
  }

  void showSaveErrorMessage(String text) {
    JOptionPane.showMessageDialog(this, text, "Save Error", JOptionPane.INFORMATION_MESSAGE);
  }

  void run() {

    while (true) {
      if (modified) {

        modified = false;

        // The image is reallocated only on the first draw or after a resize; a zero-sized panel
        // counts as 1 pixel so createImage gets a positive size.
        if (buf == null || windowW != getWidth() || windowH != getHeight()) {
          windowW = getWidth() > 0 ? getWidth() : 1;
          windowH = getHeight() > 0 ? getHeight() : 1;
          buf = (BufferedImage)createImage(windowW, windowH);
        }

        // Writes go straight into the image's backing int array in RGB form, so buf needs no
        // separate copy step.
        final int[] pixels = ((DataBufferInt)buf.getRaster().getDataBuffer()).getData();

        double x, y, xOld, y0, x0;
        int i, j, it;

        // y0 starts at the bottom edge of the view. Rows run from the last (bottom) row upward
        // while y0 grows, so the imaginary axis points up on screen.
        y0 = yc - scale*windowH/2.;

        for (j = windowH - 1; j >= 0 && !modified; j--) {
          // x0 resets to the left edge for each row and steps by scale per pixel.
          x0 = xc - scale*windowW/2.;
          for (i = 0; i < windowW && !modified; i++) {
            x = y = 0.;
            it = 0;
            // Iterates z = z^2 + c from zero until |z| exceeds 2 or maxIt is reached; x and y are
            // the real and imaginary parts of z.
            while (x*x + y*y <= 4. && it < maxIt) {
              // The old real part is kept because x is overwritten before y is computed.
              xOld = x;
              x = xOld*xOld - y*y + x0;
              y = 2.*xOld*y + y0;
              it++;
            }
            // Points that never escape count as inside the set and are drawn black.
            if (it == maxIt) {
              pixels[i + j*windowW] = 0;
            } else {
              // The escape count picks the colour. With the default rnd of 1509665 and it = 0,
              // (100*1509665) % 0xFFFFFF = 150966500 - 8*16777215 = 16748780.
              pixels[i + j*windowW] = ((it + 100)*rnd)%0xFFFFFF;
            }
            x0 += scale;
          }
          y0 += scale;
        }
      }
      else {
        // Idle wait so the loop does not spin while the view is unchanged.
        try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }
      }
    }
  }

  public void actionPerformed(ActionEvent e) {
    // Timer callback every 20 ms; the repaint drives input polling and view updates in
    // paintComponent.
    repaint();
  }

  @Override
  public void paintComponent(Graphics g) {

    // initialize input

    if (input == null) {
      // Input is created on first paint and listens to this panel; one poll per paint gives each
      // frame a single snapshot.
      input = new Input();
      input.addComponent(this);
      input.poll();
      oldMouseX = input.mouseX();
      oldMouseY = input.mouseY();
    }
    else {
      input.poll();
    }

    // get inputs

    if (input.mouseDown(1)) {
      // mouse pan
      if (oldMouseX != input.mouseX() || oldMouseY != input.mouseY()) {
        // Moves the centre opposite to the drag so the picture follows the cursor. The y term is
        // reversed because screen y grows downward while the plane's y grows upward.
        xc += scale*(oldMouseX - input.mouseX());
        yc += scale*(input.mouseY() - oldMouseY);
        xcSelector.setValue(xc);
        ycSelector.setValue(yc);
        modified = true;
      }
    }
    else if (input.mouseDown(3) && oldMouseY != input.mouseY()) {
      // mouse right button hold down mouse zoom
      scale *= Math.pow(0.99, oldMouseY - input.mouseY());
      // Dragging up with the right button zooms in by 1% per pixel: 10 pixels up multiplies scale
      // by 0.99^10, about 0.904, and dragging down enlarges it. Updating the selector keeps the
      // comparison below from undoing the change.
      scaleSelector.setValue(scale);
      modified = true;
    }

    // Stored every frame, even with no button held, so a new drag starts from the current position
    // instead of jumping.
    oldMouseX = input.mouseX();
    oldMouseY = input.mouseY();

    // Typed or button changes to the selectors are picked up here; after a mouse change they
    // already match unless clamping moved the value.
    if (scale != scaleSelector.getValue()) {
      scale = scaleSelector.getValue();
      modified = true;
    }
    // The step follows the current scale, so a centre click moves ten pixels at any zoom.
    xcSelector.setStep(10.*scale);
    ycSelector.setStep(10.*scale);

    if (xc != xcSelector.getValue()) {
      xc = xcSelector.getValue();
      modified = true;
    }

    if (yc != ycSelector.getValue()) {
      yc = ycSelector.getValue();
      modified = true;
    }

    // A resize needs a new image, which run allocates.
    if (buf == null || windowW != getWidth() || windowH != getHeight()) modified = true;

    // Fractional entries are truncated: 150.7 gives 150 iterations while the field shows 151 from
    // the %1.0f format.
    if (maxIt != (int)itSelector.getValue()) {
      maxIt = (int)itSelector.getValue();
      modified = true;
    }

    if (help.isSelected()) {
      if (!helpFrame.isVisible()) {
        helpFrame.setSize(700, 530);
        // Places the help window beside the control column, relative to the panel's position on
        // screen.
        Point p = getLocationOnScreen();
        helpFrame.setLocation(p.x + 140, p.y + 5);
        helpFrame.setVisible(true);
      }
    }
    else {
      helpFrame.setVisible(false);
    }

    super.paintComponent(g);

    // Draws whatever buf holds, which may be a partly finished pass while run is still drawing.
    if (buf != null) g.drawImage(buf, 0, 0, this);

    if (input.mouseDown(1)) {
      final FontMetrics fm = g.getFontMetrics();
      // Plane coordinates under the cursor, using the same mapping as the render loop; windowW/2
      // and windowH/2 are integer divisions.
      final String text = String.format("(%14.12f, %14.12f)", xc + (input.mouseX() - windowW/2)*scale, yc + (windowH/2 - input.mouseY())*scale);
      final int width = fm.stringWidth(text);
      final int height = fm.getAscent();

      g.setColor(new Color(0, 0, 120));
      g.fillRect(input.mouseX() - width/2 - 5, input.mouseY() - height - 10, width + 10, height + 10);
      g.setColor(new Color(220, 220, 220));
      g.drawString(text, input.mouseX() - width/2, input.mouseY() - 6);
    }
  }

  /**
   * Frame with its own MainPanel. run gives the new thread that panel's render loop, so each
   * window renders on its own while sharing the single Swing event thread.
   */
  class NewWindowThread extends JFrame implements Runnable {

    MainPanel mainPanel;

    public NewWindowThread(int x, int y) {
      setTitle("Mandelbrot (new window)");
      mainPanel = new MainPanel();
      add(mainPanel);
      pack();
      setLocation(x, y);
      setVisible(true);
    }

    public void run() {
      mainPanel.run();
    }
  }
}
