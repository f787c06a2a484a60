/*
 * Installer panel that also serves as the progress handler for Install. On activation it locks
 * Next and runs Install on a new thread with the installer's data. The callbacks size and advance
 * the progress bar and show each file path. finishProcessing unlocks Next again.
 */
package ANC.install;

import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class UpdateHeaderPanel extends IzPanel implements AbstractUIProcessHandler {

  protected JLabel label = new JLabel("Updating the corpus headers");
  protected JProgressBar bar = new JProgressBar();

  public UpdateHeaderPanel(InstallerFrame parent, InstallData idata) {
    super(parent, idata, new IzPanelLayout());
    add(label, IzPanelLayout.getDefaultConstraint(FULL_LINE_CONTROL_CONSTRAINT));
    add(bar, IzPanelLayout.getDefaultConstraint(FULL_LINE_CONTROL_CONSTRAINT));
    getLayoutHelper().completeLayout();
  }

  public void panelActivate() {
    parent.lockNextButton();
    // Running on a separate thread keeps the panel from waiting on the file rewriting.
    new Thread() {
      public void run() {
        new Install().run(UpdateHeaderPanel.this, idata, new String[0]);
      }
    }.start();
  }

  public void startProcessing(int count) {
    bar.setMaximum(count);
  }

  /**
   * The bar advances once per rewritten pack file; the corpus header update does not call this.
   */
  public void startProcess(String name) {
    label.setText(name);
    bar.setValue(bar.getValue() + 1);
  }

  public void finishProcessing() {
    parent.unlockNextButton();
  }

  public void logOutput(String output, boolean stderr) {
  }

  public void finishProcess() {
  }
}
