/*
 * Builds the application window around one MainPanel, shows it, then hands the main thread to the
 * panel's endless render loop.
 */
package mandelbrot;

import javax.swing.JFrame;

public class Main extends JFrame {

  MainPanel mainPanel;

  public static void main(String[] args) {
    Main main = new Main();
    main.mainPanel.run();
  }

  public Main() {
    setTitle("Mandelbrot");
    mainPanel = new MainPanel();
    add(mainPanel);
    pack();
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    setResizable(true);
    setLocationRelativeTo(null);
    setVisible(true);
  }
}
