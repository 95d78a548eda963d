/*
 * Styles a Swing combo box with the colors from the UIManager keys "Jadice.hover.*", with no
 * border and a hover-style arrow button. installDefaults reads the selection colors into two
 * fields that the popup list (createList) and the text editor (configureEditor) read later, so it
 * has to run first. The inner popup sizes itself to the widest list entry rather than to the combo
 * width, and pushes each list selection change back into the combo box.
 */
package com.belsatro.jadice.swing.internal.annotation.editors;

import com.belsatro.jadice.swing.internal.gui.HoverButton;
import com.belsatro.util.swing.ArrowIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.JTextComponent;

/**
 * Combo box UI using the hover colors of the annotation editors.
 */
public class AnnotationEditorComboUI extends BasicComboBoxUI
{
    /**
     * Null until installDefaults runs. Read by the popup list and the editor text field.
     */
    private Color selectionForeground;
    private Color selectionBackground;

    private class MyComboPopup extends BasicComboPopup
    {
        private static final long serialVersionUID = 1L;

        public MyComboPopup( JComboBox combo )
        {
            super( combo );
        }

        /*
         * (non-Javadoc)
         * @see
         * javax.swing.plaf.basic.BasicComboPopup#computePopupBounds(int,
         * int, int, int)
         */
        @Override
        protected Rectangle computePopupBounds( int px, int py, int pw, int ph )
        {
            // compute the desired width of the popup.
            scroller.setPreferredSize( null );
            // Clearing the preferred size makes the scroller measure its list again, so the popup
            // width follows the content instead of pw. For example, an 80 px combo whose longest
            // entry needs 140 px gets a 140 px popup.
            return super.computePopupBounds( px, py, scroller
                    .getPreferredSize().width, ph );
        }

        @Override
        protected JList createList()
        {
            JList it = super.createList();
            it.setSelectionForeground( selectionForeground );
            it.setSelectionBackground( selectionBackground );
            // Selecting in the list updates the combo model at once, so no separate commit step is
            // needed.
            it.addListSelectionListener( new ListSelectionListener() {

                public void valueChanged( ListSelectionEvent e )
                {
                    // update the combo-box-model if the editable list was
                    // changed:
                    int i = list.getSelectedIndex();

                    // Only indexes below the model size are forwarded. An index of -1 (no list
                    // selection) also passes this check.
                    if ( i < comboBox.getModel().getSize() )
                        comboBox.setSelectedIndex( i );
                }
            } );

            return it;
        }

    }

    public AnnotationEditorComboUI()
    {
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicComboBoxUI#createPopup()
     */
    @Override
    protected ComboPopup createPopup()
    {
        return new MyComboPopup( comboBox );
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicComboBoxUI#installDefaults()
     */
    @Override
    protected void installDefaults()
    {
        Boolean sqB = (Boolean) UIManager.get( "ComboBox.squareButton" );

        // Forces squareButton to false only while BasicComboBoxUI reads its defaults. The previous
        // global value is put back at once, so other combo boxes are unaffected.
        UIManager.put( "ComboBox.squareButton", Boolean.FALSE );
        super.installDefaults();
        UIManager.put( "ComboBox.squareButton", sqB );

        // Runs after super.installDefaults, so these hover colors and the font replace the
        // defaults it installed.
        LookAndFeel.installColorsAndFont( comboBox,
                "Jadice.hover.opaqueBackground", "Jadice.hover.foreground",
                "ComboBox.font" );

        selectionBackground = UIManager
                .getColor( "Jadice.hover.selectionBackground" );
        selectionForeground = UIManager
                .getColor( "Jadice.hover.selectionForeground" );
        // no border around the combo box
        comboBox.setBorder( null );
        // Opaque, so the hover background is painted even though there is no border.
        comboBox.setOpaque( true );
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicComboBoxUI#configureEditor()
     */
    @Override
    protected void configureEditor()
    {
        super.configureEditor();

        Component c = comboBox.getEditor().getEditorComponent();

        if ( c instanceof JTextComponent )
        {
            JTextComponent tf = (JTextComponent) c;

            LookAndFeel.installColorsAndFont( tf,
                    "Jadice.hover.opaqueBackground",
                    "Jadice.hover.foreground", "ComboBox.font" );
            // The caret takes the hover foreground so it stays visible on the hover background.
            tf.setCaretColor( tf.getForeground() );
            tf.setSelectionColor( selectionBackground );
            tf.setSelectedTextColor( selectionForeground );
            // Sizes the text field from the prototype value. For example, a prototype "100%" gives
            // 4 + 1 = 5 columns.
            if ( comboBox.getPrototypeDisplayValue() != null && tf instanceof JTextField )
                ((JTextField) tf).setColumns(comboBox.getPrototypeDisplayValue().toString().length() + 1);
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicComboBoxUI#createArrowButton()
     */
    @Override
    protected JButton createArrowButton()
    {
        JButton button;

        Color c = comboBox.getForeground();

        // The arrow is tinted with the combo foreground as read when the button is created.
        button = new HoverButton( new ArrowIcon( 5, 5, c, c ) );
        button.setMargin( new Insets( 0, 4, 0, 4 ) );

        return button;
    }
}
