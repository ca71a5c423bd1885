/*
 * Runs an import on a SwingWorker background thread while an optional progress handler, such as
 * the modal Dialog, holds the calling thread and shows progress. Instance.importData calls begin,
 * starts the worker, calls waitFor, and then waits on the worker's result. When the worker reaches
 * the DONE state, its listener calls end, which hides the dialog and so releases waitFor. A
 * handler is driven in the order begin, waitFor, end. Every Dialog created from one ImportGUI
 * guards its running flag with the same outer lock.
 */
package jalnevia;

import de.galbevo.common.gui.FireableSwingWorker;

import jalnevia.editor.EditorEngine;
import jalnevia.editor.Import;
import jalnevia.editor.imp.ImportHandler;
import jalnevia.editor.imp.ProgressHandler;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Reader;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.w3c.dom.Node;

public abstract class ImportGUI extends Import {
  /**
   * Shared by all Dialog instances of this ImportGUI, and held whenever a dialog reads or changes
   * its m_running flag.
   */
  private final Object m_lock = new Object();  

  public ImportGUI() { }
  
  public interface BackgroundProgressHandler extends ProgressHandler {
    boolean begin();
    void waitFor();
    void end();
  }

  public abstract class Instance extends Import.Instance {
    BackgroundProgressHandler m_progress;

    public Instance(EditorEngine e) { super(e); }
    
    public void setProgressHandler(BackgroundProgressHandler p) {
      m_progress = p;
    }
    
    /**
     * Returns false without importing when begin refuses, for example because the dialog is
     * already running. Otherwise it returns the Boolean that doImport produced on the worker
     * thread. An execution failure or an interrupt is logged and yields false.
     */
    public boolean importData(final ImportHandler h, final Node dest, final Reader r) 
    {
      if(m_progress != null) {
        if(!m_progress.begin())
          return false;
      }

      FireableSwingWorker w = new FireableSwingWorker() {
        public Object doInBackground() {
          return new Boolean(doImport(h, dest, r, m_progress));
        }
      };
      try {
        // The listener is added before execute, so the DONE state change cannot be missed;
        // SwingWorker fires it on the event dispatch thread, where end closes the dialog.
        if(m_progress != null)
          w.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
              if("state".equals(event.getPropertyName()) && SwingWorker.StateValue.DONE == event.getNewValue())
                m_progress.end();
            }
          });
          
        w.execute();
        // On the modal dialog this call blocks until end hides it, so the get below finds the
        // result already computed.
        if(m_progress != null)
          m_progress.waitFor();

        Boolean b = (Boolean) w.get();
        return b.booleanValue();
      }
      catch(ExecutionException e) { Log.error("import failed", e); }
      catch(InterruptedException e) { Log.error("import interrupted", e); }
      return false;
    }
  }

  public class Dialog extends JDialog implements BackgroundProgressHandler {
    private boolean m_running;
    protected boolean m_canceled;
    protected JLabel m_text;
    
    public Dialog(final Frame owner) {
      super(owner, true);
      build();
    }

    protected void build() {
      final JPanel panel = new JPanel();
      m_text = new JLabel("Import");

      JButton interruptButton = new JButton("Cancel");
      interruptButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) { m_canceled = true; }
      });

      interruptButton.setAlignmentX(.5f);
      interruptButton.setAlignmentY(1.0f);
      interruptButton.setEnabled(true);
      
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      m_text.setAlignmentX(0.0f);
      panel.add(m_text);
      panel.add(Box.createVerticalGlue());
      panel.add(interruptButton);
      
      setContentPane(panel);

      setSize(200, 100);
    }
  
    /**
     * Returns false if this dialog is already running, so a second import cannot start it again; a
     * new run also clears any earlier cancel request.
     */
    public boolean begin() {
      synchronized(m_lock) {
        if(m_running)
          return false;
        m_running = true;
        }

      m_canceled = false;
      return true;
    }
    
    /**
     * Calling setVisible(true) on this modal dialog blocks until end hides it; if end already ran,
     * m_running is false and no dialog appears.
     */
    public void waitFor() {
      synchronized(m_lock) {
        if(!m_running)
          return;
      }

      setVisible(true);
    }
      
    /**
     * Only the first end after begin hides and disposes the dialog; later calls return early.
     */
    public void end() {
      synchronized(m_lock) {
        if(!m_running)
          return;

        m_running = false;
      }
      
      setVisible(false);
      dispose();
    }
    
    /**
     * For phase "Elements" and count 12 the label reads "Elements: 12"; returns false once Cancel
     * has been pressed, reporting the cancel to the caller.
     */
    public boolean progress(String phase, int count) {
      m_text.setText(phase + ": " + Integer.toString(count));
      return !m_canceled;
    }
  }
}
