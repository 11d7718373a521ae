/*
 * Lets the user edit the look and feel, a custom look-and-feel entry, font and icon sizes, and two
 * comparison colors, all kept in the AppSettings singleton. The constructor builds the widgets and
 * then calls load, which copies the stored values into them; save copies them back. Each color
 * lives only as the background of its pick button, so that background is what save reads and what
 * the color dialogs change. Change listeners on the two spinners redraw the font preview and the
 * icon preview at once. Any exception during construction is printed, and the panel keeps whatever
 * was built before it.
 */
package com.misazo.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.misazo.config.AppSettings;

public class DisplayOptionsPanel extends JPanel
{
	/** For serialization. */
	private static final long serialVersionUID = 8483352069409409358L;

	/**
	 * Stored appearance values: load maps any value other than CUSTOM_LOOK and METAL_LOOK to the
	 * platform radio, and save writes DEFAULT_LOOK for that choice.
	 */
	static final String CUSTOM_LOOK = "CUSTOM";
	static final String METAL_LOOK = "METAL";
	static final String DEFAULT_LOOK = "";
	
	JRadioButton platformRadio = new JRadioButton ();
	JRadioButton javaRadio = new JRadioButton ();
	JRadioButton customRadio = new JRadioButton ();
	JTextField customField = new JTextField ();
	/**
	 * Font size spinner starts at 12 with range 5 to 99 and step 1; load replaces the starting
	 * value.
	 */
	JSpinner fontSizeSpinner = new JSpinner (new SpinnerNumberModel (
		12,5,99,1));
	JLabel previewLabel = new JLabel ("Preview: ");
	JTextField previewField = new JTextField ("Preview of the fontsize");
	/**
	 * Icon size spinner starts at 16 with range 16 to 99 and step 1.
	 */
	JSpinner iconSizeSpinner = new JSpinner (new SpinnerNumberModel (
		16,16,99,1));
	JButton iconPreviewButton = new JButton ();
	JButton addedColorButton = new JButton ();
	JButton deletedColorButton = new JButton ();
	
	public DisplayOptionsPanel()
	{
		super ();
		// If buildComponents throws, load is skipped and the widgets keep their initial values.
		try
		{
			buildComponents ();
			load();
		} catch (Exception ex)
		{
			ex.printStackTrace ();
		}
	}

	private void buildComponents ()
	{
		platformRadio.setMnemonic ('P');
		platformRadio.setText ("Platform-specific");
		javaRadio.setMnemonic ('J');
		javaRadio.setText ("Java Look and Feel");
		customRadio.setMnemonic ('U');
		customRadio.setText ("Custom: ");
		JLabel deletedLabel = new JLabel ("Deleted elements / decreased values");
		deletedLabel.setDisplayedMnemonic ('D');
		JLabel addedLabel = new JLabel ("Added elements / increased values");
		addedLabel.setDisplayedMnemonic ('A');
		addedColorButton.setText ("Pick...");
		addedColorButton.setMnemonic ('A');
		// The button's filled background doubles as the color swatch, since save reads the color
		// back from getBackground.
		addedColorButton.setContentAreaFilled (true);
		addedColorButton.addActionListener( new ActionListener()
		{
			public void actionPerformed (ActionEvent ev)
			{
				pickAddedColor ();
			}
		});
		deletedColorButton.setMnemonic ('D');
		deletedColorButton.setText ("Pick...");
		deletedColorButton.setContentAreaFilled (true);
		deletedColorButton.addActionListener( new ActionListener()
		{
			public void actionPerformed (ActionEvent ev)
			{
				pickDeletedColor ();
			}
		});
		JPanel addedLine = new JPanel (new FlowLayout(FlowLayout.LEFT));
		addedLine.add (addedColorButton,null);
		addedLine.add (addedLabel,null);
		JPanel deletedLine = new JPanel (new FlowLayout(FlowLayout.LEFT));
		deletedLine.add (deletedColorButton,null);
		deletedLine.add (deletedLabel,null);
		Box colorBox = Box.createVerticalBox();
		colorBox.setBorder (new TitledBorder (
			BorderFactory.createEtchedBorder(
				new Color(255, 255, 228), new Color(155, 155, 112)),
			"Design Comparison Colors"));
		colorBox.add (addedLine,null);
		colorBox.add (deletedLine,null);
		
		// One constraints object is reused and moved row by row: the platform and Java radios span
		// two columns, and the custom radio shares the third row with the text field. Only the
		// field gets weightx 1 and horizontal fill, so it alone stretches.
		GridBagConstraints cons = new GridBagConstraints ();
		cons.weightx = 0;
		cons.weighty = 1;
		cons.gridx = 0;
		cons.gridy = 0;
		cons.anchor = GridBagConstraints.WEST;
		JPanel top = new JPanel (new GridBagLayout ());
		cons.gridwidth = 2;
		top.add (platformRadio,cons);
		cons.gridy++;
		top.add (javaRadio,cons);
		cons.gridy++;
		cons.gridwidth = 1;
		top.add (customRadio,cons);
		cons.anchor = GridBagConstraints.CENTER;
		cons.fill = GridBagConstraints.HORIZONTAL;
		cons.weightx = 1;
		cons.gridx++;
		top.add (customField,cons);
		top.setBorder (new TitledBorder (
			BorderFactory.createEtchedBorder(
				new Color(255, 255, 228), new Color(155, 155, 112)),
			"Look and Feel (requires restart)"));
		// Grouping makes the three radios exclusive, and load always selects exactly one of them.
		ButtonGroup rbg = new ButtonGroup ();
		rbg.add (platformRadio);
		rbg.add (javaRadio);
		rbg.add (customRadio);
		
		JPanel middle = new JPanel (new GridBagLayout ());
		middle.setBorder (new TitledBorder (
			BorderFactory.createEtchedBorder(
				new Color(255, 255, 228), new Color(155, 155, 112)),
			"Sizes (requires restart)"));
		// Two rows of label, spinner, spacer, "Preview" label and preview component; only the font
		// row's preview field stretches.
		GridBagConstraints cons2 = new GridBagConstraints ();
		cons2.weightx = 0;
		cons2.weighty = 1;
		cons2.gridx = 0;
		cons2.gridy = 0;
		cons2.anchor = GridBagConstraints.WEST;
		middle.add (new JLabel("Font: "),cons2);
		cons2.gridx++;
		middle.add (fontSizeSpinner,cons2);
		cons2.gridx++;
		middle.add (UiUtils.spacer(),cons2);
		cons2.gridx++;
		middle.add (previewLabel,cons2);
		cons2.gridx++;
		cons2.fill = GridBagConstraints.HORIZONTAL;
		cons2.weightx = 1;
		middle.add (previewField,cons2);
		
		// Resizes both font previews to the spinner value as a point size, so a value of 14 gives
		// both of them a 14f font.
		fontSizeSpinner.addChangeListener( new ChangeListener ()
		{
            public void stateChanged(ChangeEvent ce)
            {
            	int newSize = ((Number)fontSizeSpinner.getValue()).intValue();
            	previewLabel.setFont (previewLabel.getFont ().deriveFont (
            				(float) newSize));
            	previewField.setFont (previewField.getFont ().deriveFont (
        					(float) newSize));	            
            }
		});
		// Resets column, fill and weight so the icon row does not inherit the stretch set for the
		// font preview field.
		cons2.gridx = 0;
		cons2.gridy++;
		cons2.weightx = 0;
		cons2.fill = GridBagConstraints.NONE;
		middle.add (new JLabel("Icons: "),cons2);
		cons2.gridx++;
		middle.add (iconSizeSpinner,cons2);
		cons2.gridx++;
		middle.add (UiUtils.spacer(),cons2);
		cons2.gridx++;
		middle.add (new JLabel("Preview: "),cons2);
		cons2.gridx++;
		middle.add (iconPreviewButton,cons2);
		iconPreviewButton.setMargin (ImageUtil.BUTTON_INSETS);
		
		iconSizeSpinner.addChangeListener( new ChangeListener ()
		{
            public void stateChanged(ChangeEvent ce)
            {
            	updateIcon ();
            }
		});
		
		// Stacks sizes, look and feel, then colors; placing the box in NORTH keeps it at its
		// preferred height instead of stretching it over the panel.
		Box mainPanel = Box.createVerticalBox();
		mainPanel.add (middle,null);
		mainPanel.add (top,null);
		mainPanel.add (colorBox,null);
		this.setLayout (new BorderLayout ());
		this.add (mainPanel, BorderLayout.NORTH);
	}
	
	/**
	 * Reloads settings.gif at the spinner's current size; it is called by the icon spinner's
	 * listener and at the end of load.
	 */
	private void updateIcon()
	{
    	int newSize = ((Number)iconSizeSpinner.getValue()).intValue();
    	iconPreviewButton.setIcon (new ImageIcon (
    		ImageUtil.loadImage ("settings.gif", newSize)));			
	}
	
	public void save ()
	{
		AppSettings as = AppSettings.getInstance ();
		// The selected radio picks the stored appearance string, while the custom text is saved
		// whatever radio is chosen.
		if (customRadio.isSelected ())
			as.setAppearance (CUSTOM_LOOK);
		else if (javaRadio.isSelected ())
			as.setAppearance (METAL_LOOK);
		else
			as.setAppearance (DEFAULT_LOOK);
		as.setCustomPlaf (customField.getText ());
		as.setAddColor (addedColorButton.getBackground ());
		as.setDelColor (deletedColorButton.getBackground ());
		as.setFontSize (((Number)fontSizeSpinner.getValue()).intValue ());
		as.setIconSize (((Number)iconSizeSpinner.getValue()).intValue ());
	}
	
	public void load ()
	{
		AppSettings as = AppSettings.getInstance ();
		customField.setText (as.getCustomPlaf());
		String app = as.getAppearance ();
		if (app.equals (CUSTOM_LOOK))
			customRadio.setSelected (true);
		else if (app.equals (METAL_LOOK))
			javaRadio.setSelected (true);
		else
			platformRadio.setSelected (true);
		addedColorButton.setBackground (as.getAddColor ());
		deletedColorButton.setBackground (as.getDelColor ());
		// A stored size of zero or less counts as unset, and the custom field's own font size is
		// used instead.
		int fontSize = as.getFontSize ();
		if (fontSize <= 0)
			fontSize = customField.getFont().getSize ();			
		// The spinner fires its change listener, and so resizes the previews, only if this value
		// differs from the current one.
		fontSizeSpinner.setValue (fontSize);
		// The icon spinner starts from the stored icon size, which savedIconSize reads (a default
		// when unset).
		iconSizeSpinner.setValue (UiUtils.savedIconSize());
		// Called directly because setValue fires no change when the stored size equals the current
		// value, e.g. 16 against the initial 16, and the preview would stay empty.
		updateIcon ();
	}
	
	void pickAddedColor()
	{
		// showDialog returns null when the user cancels, and then the button keeps its previous
		// color.
		Color newColor = JColorChooser.showDialog (this, 
			"Choose color for added elements", addedColorButton.getBackground ());
		if (newColor != null)
			addedColorButton.setBackground (newColor);
	}

	void pickDeletedColor()
	{
		Color newColor = JColorChooser.showDialog (this, 
			"Choose color for deleted elements", deletedColorButton.getBackground ());
		if (newColor != null)
			deletedColorButton.setBackground (newColor);
	}

}
