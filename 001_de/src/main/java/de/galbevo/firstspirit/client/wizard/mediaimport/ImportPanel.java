/*
 * Builds and drives the wizard page that shows a running media import. The page has a bold title,
 * a per-medium block, a file block and an overall progress bar, with a close-when-done checkbox at
 * the bottom. updateBeforeInsert prepares the shared "import-objects-model" in the data holder and
 * resets the overall counter. uploadMediaObjects then reads that model and hands the data holder
 * to a MediaUploader, passing this panel as its listener. The uploader reports back through the
 * four listener callbacks, which rewrite labels and bars. The "closeIfDone" property is kept in
 * step with the checkbox in both directions.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.wizard.WizardComponent;
import de.galbevo.firstspirit.client.wizard.WizardDataHolder;
import de.galbevo.firstspirit.common.gui.FsTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class ImportPanel extends
	WizardComponent implements MediaImportListener {
	private JProgressBar mainProgress, mediaProgress, fileUploadProgress;
	private JLabel mainProgressLab, mediaProgressLab;
	private FsTextField fileUploadProgressLab;
	private JLabel mediumLab, resLab, languageLab, fileLabel;
	private Graphics mainProgressG, mediaProgressG, fileUploadProgressG;
	private Graphics mainProgressLabG, mediaProgressLabG,
			fileUploadProgressLabG, mediumLabG, resLabG, languageLabG,
			fileLabelG;
	/**
	 * Foreground used to mark a bar whose value has reached its maximum; running bars are drawn in
	 * blue.
	 */
	private Color gray = Color.lightGray;
	private JCheckBox closeBox;
	private GuiHost _host;
	private MediaImportWizard _wizard;
	/**
	 * True while the media bar is grey, so mediaUploadStateChanged switches back to blue only
	 * once, on the first update after a medium finished.
	 */
	private boolean mediaMax;

	public ImportPanel() {
		// Passes a null host, so no wizard instance is looked up.
		this(null);
	}

	public ImportPanel(GuiHost host) {
		this(null, host);
	}

	/**
	 * A host is needed if the model may still lack import objects, because _wizard is set only
	 * here and only from a non-null host. Every caption except "File:" comes from the
	 * ResourceBundle registered in LookUp.
	 */
	public ImportPanel(WizardDataHolder dataHolder, GuiHost host) {
		super(dataHolder);
		_host = host;
		if (_host != null) {
			_wizard = MediaImportWizard.getInstance(_host);
		}
		ResourceBundle bundle = LookUp
				.get(ResourceBundle.class);
		setOpaque(false);
		setLayout(new BorderLayout());
		JPanel centerP = new JPanel(true);
		centerP.setOpaque(false);
		centerP.setLayout(new BoxLayout(centerP, BoxLayout.Y_AXIS));
		// *** title
		JPanel labP = new JPanel(true);
		labP.setOpaque(false);
		labP.setLayout(new GridLayout(1, 1));
		JLabel label = new JLabel(
				bundle
						.getString("de.galbevo.firstspirit.client.wizard.mediaimport.importpanel.title"));
		Font font = label.getFont().deriveFont(Font.BOLD, 14f);
		label.setFont(font);
		label.setOpaque(false);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		labP.add(label);
		// **** data panel
		// ** Progress
		// Main Progress
		JPanel mainProgressP = new JPanel(true);
		mainProgressP.setOpaque(false);
		mainProgressP.setLayout(new BoxLayout(mainProgressP, BoxLayout.Y_AXIS));
		mainProgressP
				.setBorder(new TitledBorder(
						bundle
								.getString("de.galbevo.firstspirit.client.wizard.mediaimport.importpanel.mediaImportTitle")));
		mainProgress = new JProgressBar(JProgressBar.HORIZONTAL);
		mainProgress.setOpaque(false);
		mainProgressLab = new JLabel("");
		mainProgressLab.setOpaque(false);
		JPanel mainProgressLabP = new JPanel(true);
		mainProgressLabP.setOpaque(false);
		mainProgressLabP.setLayout(new FlowLayout(FlowLayout.CENTER));
		mainProgressLabP.add(mainProgressLab);
		mainProgressP.add(mainProgressLabP);
		mainProgressP.add(mainProgress);
		// Media Progress
		JPanel mediaProgressP = new JPanel(true);
		mediaProgressP.setOpaque(false);
		mediaProgressP.setLayout(new BoxLayout(mediaProgressP, BoxLayout.Y_AXIS));
		mediaProgress = new JProgressBar(JProgressBar.HORIZONTAL);
		mediaProgress.setOpaque(false);
		mediaProgressLab = new JLabel("0/0");
		mediaProgressLab.setOpaque(false);
		JPanel mediaProgressLabP = new JPanel(true);
		mediaProgressLabP.setOpaque(false);
		mediaProgressLabP.setLayout(new FlowLayout(FlowLayout.CENTER));
		mediaProgressLabP.add(mediaProgressLab);
		JPanel mediumP = new JPanel(true);
		mediumP.setOpaque(false);
		mediumP.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel mLab = new JLabel(
				bundle
						.getString("de.galbevo.firstspirit.client.wizard.mediaimport.importpanel.media"));
		mLab.setOpaque(false);
		mediumP.add(mLab);
		mediumP.add(mediumLab = new JLabel(""));
		mediumLab.setOpaque(false);
		mediaProgressP.add(mediumP);
		mediaProgressP.add(mediaProgressLabP);
		mediaProgressP.add(mediaProgress);
		// language and resolution labels
		JPanel langP = new JPanel(true);
		langP.setLayout(new FlowLayout(FlowLayout.LEFT));
		langP.setOpaque(false);
		JLabel lLab = new JLabel(
				bundle
						.getString("de.galbevo.firstspirit.client.wizard.mediaimport.PropDialogLang"));
		lLab.setOpaque(false);
		langP.add(lLab);
		langP.add(languageLab = new JLabel(""));
		languageLab.setOpaque(false);
		JPanel resP = new JPanel(true);
		resP.setOpaque(false);
		resP.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel rLab = new JLabel(
				bundle
						.getString("de.galbevo.firstspirit.client.wizard.mediaimport.importpanel.resolution"));
		rLab.setOpaque(false);
		resP.add(rLab);
		resP.add(resLab = new JLabel(""));
		resLab.setOpaque(false);
		JPanel leftP = new JPanel(true);
		leftP.setLayout(new BoxLayout(leftP, BoxLayout.Y_AXIS));
		leftP.setOpaque(false);
		leftP.add(langP);
		leftP.add(resP);
		JPanel rightP = new JPanel(true);
		rightP.setOpaque(false);
		rightP.setLayout(new BoxLayout(rightP, BoxLayout.Y_AXIS));
		// A borderless, non-editable five-column text field stands in for a label showing the
		// upload percentage. Font.decode(null) gives the default Dialog plain 12 font.
		fileUploadProgressLab = new FsTextField(5);
		fileUploadProgressLab.setText("0 %");
		fileUploadProgressLab.setOpaque(false);
		fileUploadProgressLab.setBorder(null);
		fileUploadProgressLab.setEditable(false);
		fileUploadProgressLab.setFont(Font.decode(null));
		JPanel fileUploadProgressLabP = new JPanel(true);
		fileUploadProgressLabP.setOpaque(false);
		fileUploadProgressLabP.setLayout(new FlowLayout(FlowLayout.CENTER));
		fileUploadProgressLabP.add(fileUploadProgressLab);
		rightP.add(fileUploadProgressLabP);
		rightP.add(fileUploadProgress = new JProgressBar(
				JProgressBar.HORIZONTAL));
		fileUploadProgress.setOpaque(false);
		// Fixed to 0..100, so the value given to progressChanged is read as a percent.
		fileUploadProgress.setMaximum(100);
		fileUploadProgress.setMinimum(0);
		JPanel fP = new JPanel(true);
		fP.setOpaque(false);
		fP.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel fLab = new JLabel("File:");
		fLab.setOpaque(false);
		fP.add(fLab);
		fP.add(fileLabel = new JLabel(""));
		fileLabel.setOpaque(false);
		JPanel fileInfoP = new JPanel(true);
		fileInfoP
				.setBorder(new TitledBorder(
						bundle
								.getString("de.galbevo.firstspirit.client.wizard.mediaimport.importpanel.uploadMsg")));
		fileInfoP.setOpaque(false);
		fileInfoP.setLayout(new BoxLayout(fileInfoP, BoxLayout.Y_AXIS));
		JPanel upperP = new JPanel(true);
		upperP.setOpaque(false);
		// With one row fixed, GridLayout derives the column count from the two children, so the
		// language/resolution column and the upload-percent column sit side by side at equal
		// width.
		upperP.setLayout(new GridLayout(1, 1));
		upperP.add(leftP);
		upperP.add(rightP);
		fileInfoP.add(upperP);
		fileInfoP.add(fP);
		// ************* add
		centerP.add(labP);
		centerP.add(Box.createGlue());
		centerP.add(mediaProgressP);
		centerP.add(fileInfoP);
		centerP.add(Box.createGlue());
		centerP.add(mainProgressP);
		centerP.add(Box.createGlue());
		// closebox
		JPanel closeP = new JPanel(true);
		closeP.setOpaque(false);
		closeP.setLayout(new FlowLayout(FlowLayout.RIGHT));
		closeBox = new JCheckBox(
				bundle
						.getString("de.galbevo.firstspirit.client.wizard.mediaimport.CloseIfDone"));
		closeBox.setOpaque(false);
		// Every toggle writes the current state as a Boolean under "closeIfDone";
		// updateBeforeInsert reads it back when the page is shown again.
		closeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getDataHolder().setProperty("closeIfDone",
						new Boolean(closeBox.isSelected()));
			}
		});
		closeP.add(closeBox);
		centerP.add(closeP);
		add(BorderLayout.CENTER, centerP);
	}

	/**
	 * Creates and stores an empty model if none exists. If the model has no objects to import, it
	 * asks the wizard for them, selects all, and re-reads the selection.
	 */
	public void updateBeforeInsert() {
		ImportDataModel dataModel = (ImportDataModel) getDataHolder()
				.getProperty("import-objects-model");
		if (dataModel == null) {
			dataModel = new ImportDataModel(null);
			dataModel.setDataHolder(getDataHolder());
			getDataHolder().setProperty("import-objects-model", dataModel);
		}
		MediaImportObject[] importObjects = dataModel.getObjectsToImport();
		if (importObjects == null) {
			importObjects = _wizard.getImportObjects(getDataHolder(), null);
			dataModel.setObjects(importObjects);
			dataModel.selectAll(true);
			importObjects = dataModel.getObjectsToImport();
		}
		// Falls back to an empty array so the counter reads "0/0" instead of failing on length.
		if (importObjects == null) {
			importObjects = new MediaImportObject[0];
		}
		mainProgressLab.setText("0/" + importObjects.length);
		mainProgress.setValue(0);
		// A missing property counts as unchecked.
		Boolean close = (Boolean) getDataHolder().getProperty("closeIfDone");
		if (close != null && close.booleanValue() == true) {
			closeBox.setSelected(true);
		} else {
			closeBox.setSelected(false);
		}
	}

	/**
	 * Requires updateBeforeInsert to have stored the model first, since the model and its objects
	 * are used here without null checks. The Graphics handles are null for any component that is
	 * not yet displayable.
	 */
	public void uploadMediaObjects() {
		mainProgressG = mainProgress.getGraphics();
		mediaProgressG = mediaProgress.getGraphics();
		fileUploadProgressG = fileUploadProgress.getGraphics();
		mainProgressLabG = mainProgressLab.getGraphics();
		mediaProgressLabG = mediaProgressLab.getGraphics();
		fileUploadProgressLabG = fileUploadProgressLab.getGraphics();
		mediumLabG = mediumLab.getGraphics();
		resLabG = resLab.getGraphics();
		languageLabG = languageLab.getGraphics();
		fileLabelG = fileLabel.getGraphics();
		ImportDataModel dataModel = (ImportDataModel) getDataHolder()
				.getProperty("import-objects-model");
		MediaImportObject[] importObjects = dataModel.getObjectsToImport();
		mainProgress.setMinimum(0);
		mainProgress.setForeground(Color.blue);
		// The maximum is the last index, so five objects give a range of 0..4; uploadStateChanged
		// may later replace it with the max the uploader reports.
		mainProgress.setMaximum(importObjects.length - 1);
		mainProgress.setValue(mainProgress.getMinimum());
		// The uploader gets this panel as its listener, so the callbacks below are how its
		// progress reaches the screen.
		MediaUploader upload = new MediaUploader(this, _host, _wizard);
		upload.uploadObjects(getDataHolder());
	}

	/**
	 * A null argument leaves that label showing the previous medium's value instead of clearing
	 * it.
	 */
	public void mediaObjectWillBeImported(String name, String language,
			String resolution, String file) {
		if (name != null) {
			mediumLab.setText(name);
			mediumLab.repaint();
		}
		if (resolution != null) {
			resLab.setText(resolution);
			resLab.repaint();
		}
		if (language != null) {
			languageLab.setText(language);
			languageLab.repaint();
		}
		if (file != null) {
			fileLabel.setText(file);
			fileLabel.repaint();
		}
	}

	/**
	 * Each call sets the colour again: 100 turns the bar grey and anything lower turns it blue, so
	 * a new file restarts in blue. The label reads, for example, "37 %".
	 */
	public void progressChanged(int status) {
		fileUploadProgress.setValue(status);
		if (status == fileUploadProgress.getMaximum()) {
			fileUploadProgress.setForeground(gray);
		} else {
			fileUploadProgress.setForeground(Color.blue);
		}
		fileUploadProgressLab.setText(status+" %");
		fileUploadProgress.repaint();
		fileUploadProgressLab.repaint();
	}

	/**
	 * The maximum is replaced only when it changes. Example: 3/3 turns the bar grey and sets
	 * mediaMax. A following 0/5 resets the maximum to 5, restores blue and clears the flag, and
	 * the label then reads "0/5".
	 */
	public void mediaUploadStateChanged(int status, int max) {
		if (mediaProgress.getMaximum() != max) {
			mediaProgress.setMaximum(max);
		}
		mediaProgress.setValue(status);
		if (status == max) {
			mediaProgress.setForeground(gray);
			mediaMax = true;
		} else {
			if (mediaMax) {
				mediaProgress.setForeground(Color.blue);
				mediaMax = false;
			}
		}
		mediaProgressLab.setText(status + "/" + max);
		mediaProgress.repaint();
		mediaProgressLab.repaint();
	}

	/**
	 * Unlike the media bar, this bar is never turned back to blue here; uploadMediaObjects sets
	 * blue once at the start of an upload.
	 */
	public void uploadStateChanged(int status, int max) {
		if (mainProgress.getMaximum() != max) {
			mainProgress.setMaximum(max);
		}
		mainProgress.setValue(status);
		if (status == max) {
			mainProgress.setForeground(gray);
		}
		mainProgressLab.setText(status + "/" + max);
		mainProgress.repaint();
		mainProgressLab.repaint();
	}
}
