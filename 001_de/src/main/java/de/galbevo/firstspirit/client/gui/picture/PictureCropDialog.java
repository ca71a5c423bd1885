package de.galbevo.firstspirit.client.gui.picture;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.imaging.UnsupportedImageTypeException;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.store.access.mediastore.PictureCropImage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal dialog to crop (and rotate or flip) a picture for one resolution. Built with {@link #getBuilder()}.
 */
public class PictureCropDialog extends SelfDisposingDialog
{
	private static final long serialVersionUID = 1L;

	private final PictureCropPanel _cropPanel;
	private final JButton _okButton;
	private boolean _result;

	private PictureCropDialog(final Builder builder)
	{
		super(builder._parent, true);
		final LocalizationAgent localizationAgent = builder._broker.requireSpecialist(LocalizationAgent.TYPE);
		_cropPanel = new PictureCropPanel();

		final JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tools.add(createButton(localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_ImageRotateLeft"), new Runnable()
		{
			public void run()
			{
				_cropPanel.rotateLeft();
			}
		}));
		tools.add(createButton(localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_ImageRotateRight"), new Runnable()
		{
			public void run()
			{
				_cropPanel.rotateRight();
			}
		}));
		tools.add(createButton(localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_ImageFlipHorizontal"), new Runnable()
		{
			public void run()
			{
				_cropPanel.flipHorizontal();
			}
		}));
		tools.add(createButton(localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_ImageFlipVertical"), new Runnable()
		{
			public void run()
			{
				_cropPanel.flipVertical();
			}
		}));
		tools.add(createButton(localizationAgent.getMessage("fs-resource.fs.client.gui.picture.PictureCropDialog_SelectionFullSize"), new Runnable()
		{
			public void run()
			{
				_cropPanel.fitSelectionToResolution();
			}
		}));

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		_okButton = createButton(localizationAgent.getMessage("global_OK"), new Runnable()
		{
			public void run()
			{
				if (_cropPanel.isSelectionValid() && _cropPanel.store() != null)
				{
					_result = true;
					setVisible(false);
				}
			}
		});
		buttons.add(_okButton);
		buttons.add(createButton(localizationAgent.getMessage("global_Cancel"), new Runnable()
		{
			public void run()
			{
				_result = false;
				setVisible(false);
			}
		}));

		final JScrollPane scrollPane = new JScrollPane(_cropPanel.getComponent());
		scrollPane.setPreferredSize(new Dimension(800, 600));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tools, BorderLayout.NORTH);
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(_okButton);
	}

	private static JButton createButton(final String text, final Runnable action)
	{
		final JButton button = new FsButton(text);
		button.addActionListener(e -> action.run());
		return button;
	}

	public static Builder getBuilder()
	{
		return new Builder();
	}

	/**
	 * Loads the picture of the given resolution into the dialog.
	 *
	 * @throws UnsupportedImageTypeException if the picture cannot be read
	 */
	public void init(final Media media, final Picture picture, final Resolution resolution) throws UnsupportedImageTypeException
	{
		setTitle(media.getUid() + " - " + resolution.getUid());
		_cropPanel.load(PictureCropImage.of(media, picture, resolution));
		pack();
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 *
	 * @return whether the cropped picture was stored
	 */
	public boolean getResult()
	{
		_result = false;
		setVisible(true);
		return _result;
	}

	/**
	 * Builder of {@link PictureCropDialog}s.
	 */
	public static class Builder
	{
		private Window _parent;
		private SpecialistsBroker _broker;

		private Builder()
		{
		}

		public Builder parent(final Window parent)
		{
			_parent = parent;
			return this;
		}

		public Builder broker(final SpecialistsBroker broker)
		{
			_broker = broker;
			return this;
		}

		public PictureCropDialog build()
		{
			if (_broker == null)
			{
				throw new IllegalStateException("No broker given");
			}
			return new PictureCropDialog(this);
		}
	}
}
