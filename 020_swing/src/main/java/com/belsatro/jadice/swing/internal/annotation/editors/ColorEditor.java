package com.belsatro.jadice.swing.internal.annotation.editors;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.annotation.ShapeBasedAnnotation;
import com.belsatro.jadice.annotation.TextAnnotation;
import com.belsatro.jadice.annotation.profiles.ColorProperty;
import com.belsatro.jadice.annotation.profiles.DiscreteProperty;
import com.belsatro.jadice.annotation.profiles.PropertyProfile;
import com.belsatro.jadice.swing.annotation.AnnotationTool;
import com.belsatro.jadice.swing.internal.gui.HoverButton;
import com.belsatro.util.base.Colors;
import com.belsatro.util.base.internal.glazedlists.beans.BeanProperty;
import com.belsatro.util.swing.TGASwingUtil;
import com.belsatro.util.swing.colorpicker.ColorPicker;
import com.belsatro.util.swing.colorpicker.PlafPaintUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * A color editor.
 */
public class ColorEditor
        extends PopupActivatedPropertyEditor<Color>
{
    /**
     * Most recent first and free of duplicates (see afterApplyValue), shared by all properties
     * this editor serves; 8 is only the initial capacity, nothing trims the list.
     */
    private final List<Color> lastRecentlyUsedColors = new ArrayList<Color>( 8 );

    private String iconName; // A key in the icon manager

    /**
     * When true, setValue keeps each shape annotation's current alpha for strokeColor and
     * fillColor.
     */
    protected boolean respectPreviousAlphaValue = false;

    /**
     * Icon for a single panel, displaying a color
     */
    protected static class ColorIcon
            implements Icon
    {
        private final Color color;

        public ColorIcon( Color color )
        {
            this.color = color;
        }

        /**
         * @see Icon#paintIcon(Component, Graphics, int, int)
         */
        public void paintIcon( Component c, Graphics g, final int x, final int y )
        {
            final Graphics2D g2d = (Graphics2D) g;
            final int ox = getIconWidth();
            final int oy = getIconHeight();

            Color prevColor = g2d.getColor();

            // draw background
            g2d.setPaint( PlafPaintUtils.getCheckerBoard( 3 ) );
            // The checkerboard goes first so a translucent color shows it through.
            g2d.fillRect( x, y, ox, oy );

            // draw color
            g2d.setPaint( color );
            g2d.fillRect( x, y, ox, oy );

            // The color is judged over light gray so translucent colors count as their visible
            // mix; dark swatches get a light gray outline, others the hover background.
            if ( Colors.luminance( Colors.alphaComposite( color, Color.LIGHT_GRAY ) ) > 0.1f )
                g2d.setColor( javax.swing.UIManager.getColor( "Jadice.hover.opaqueBackground" ) );
            else
                g2d.setColor( Color.LIGHT_GRAY );
            // drawRect covers width+1 by height+1 pixels, so the outline spans 13 by 13 around the
            // 12 by 12 fill.
            g.drawRect( x, y, ox, oy );

            // Restores the caller's color, which also replaces the checkerboard paint.
            g2d.setColor( prevColor );
        }

        /**
         * @see Icon#getIconWidth()
         */
        public int getIconWidth()
        {
            return 12;
        }

        /**
         * @see Icon#getIconHeight()
         */
        public int getIconHeight()
        {
            return 12;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.belsatro.jadice.swing.internal.annotation.editors.PopupActivatedPropertyEditor
     * #createPopup(com.belsatro.jadice.swing.internal.annotation.editors.
     * PopupActivatedPropertyEditor.PopupEditSession)
     */
    @Override
    protected JPanel createPopup(
        final PopupEditSession session )
    {
        PropertyProfile<Color> property = session.getProperty();

        PopupBuilder pb = new PopupBuilder();

        // Sections appear in this order: preferred colors, then allowed colors or the picker, then
        // recently used colors.
        if ( property.getPreferredValues().size() > 0 )
        {
            // the property may provide some very preferred values
            pb.addSectionTitle( AnnotationTool.BUNDLE.getString( "ColorEditor.preferred-colors" ) );
            pb.add( makeColorGrid( session, property.getPreferredValues() ) );
        }

        if ( property instanceof DiscreteProperty )
        {
            // if it is a discrete property, put the available values in the next
            // section
            pb.addSectionTitle( AnnotationTool.BUNDLE.getString( "ColorEditor.available-colors" ) );
            pb.add( makeColorGrid( session, ( (DiscreteProperty) property )
                    .getAllowedValues() ) );
        }
        else
        {
            // otherwise we will provide our color picker panel
            pb.addSectionTitle( AnnotationTool.BUNDLE.getString( "ColorEditor.edit-color" ) );

            pb.add( makeColorPicker( session ) );

        }

        // and at last the most recently used colors for all properties
        pb.addSectionTitle( AnnotationTool.BUNDLE
                .getString( "ColorEditor.last-recently-used" ) );
        // Added even when no color was used yet; makeColorGrid then returns an empty panel.
        pb.add( makeColorGrid( session, lastRecentlyUsedColors ) );

        return pb.getPopup();
    }

    /**
     * @param session the current edit session
     * @return a {@link Component}
     */
    private Component makeColorPicker(
        final PopupEditSession session )
    {
        PropertyProfile<Color> property = session.getProperty();

        final ColorPicker cp;

        // Profiles that are not a ColorProperty always allow transparency.
        boolean allowTransparency = true;
        if ( property instanceof ColorProperty )
        {
            allowTransparency = ( (ColorProperty) property )
                    .isAllowTransparency();
        }

        cp = new ColorPicker( false, allowTransparency );
        cp.getColorPanel().setSyncPaletteToSatBri( false );
        cp.setColor( session.getCurrentValue() );
        cp.addPropertyChangeListener( "selected color",
                new PropertyChangeListener() {
                    boolean applyButtonActivated;

                    public void propertyChange( PropertyChangeEvent evt )
                    {
                        // Every picker change is applied to the selection at once.
                        session.setValue( cp.getColor() );

                        // The revert button is added only on the first change; the flag lives in
                        // this listener, so once per popup.
                        if ( !applyButtonActivated )
                        {

                            RevertAction ra = new RevertAction( session );

                            HoverButton b = new HoverButton( ra );
                            cp.addLowerRightComponent( b );

                            cp.revalidate();
                            applyButtonActivated = true;
                        }
                    }

                } );

        cp.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseEntered( MouseEvent e )
            {
                // Re-applies the picker's color when the pointer enters it, so the value matches
                // what the picker shows.
                session.setValue( cp.getColor() );
            }
        } );
        cp.setAlignmentX( Component.LEFT_ALIGNMENT );
        cp.getColorPanel().setPreferredSize(
                UIManager.getDimension( "Annotations.editor.colorPickerSize" ) );
        return cp;
    }

    /**
     * Make a PropertyEditorPopup panel containing a panels with the given
     * colors
     * 
     * @param session the current popup edit session
     * @param colors a list of colors
     * @return a JComponent
     */
    protected JComponent makeColorGrid(
        final PopupEditSession session, List<Color> colors )
    {
        JPanel panel = new JPanel();
        panel.setOpaque( false );

        if ( colors.size() > 0 )
        {
            // we need no container (not even a Box) if there are no colors
            // to show
            panel.setLayout( new GridLayout( 0, Math.min( 8, colors.size() ) ) );
            panel.setBorder( new EmptyBorder( 2, 2, 2, 2 ) );
            for ( Color c : colors )
            {
                panel.add( makeChoiceButton( session, new ColorIcon( c ), c ) );
            }
        }

        // put into a component with BorderLayout to avoid unwanted stretching
        // for
        // a FlowLayout don't respects alignmentX
        JPanel result = new JPanel( new BorderLayout() );
        result.setOpaque( false );
        result.add( panel, BorderLayout.LINE_START );
        result.setAlignmentX( Component.LEFT_ALIGNMENT );

        return result;
    }

    /**
     * Makes a button which can be used in the grid
     */
    private JButton makeChoiceButton(
        final PopupEditSession session, Icon icon, Color color )
    {
        JButton b = new HoverButton( icon );
        b.setContentAreaFilled( false );
        b.setMinimumSize( new Dimension( 15, 15 ) );

        // The change listener handles rollover preview, the action listener the final choice.
        b.addChangeListener( new PreviewApplicator( session, b, color ) );
        b.addActionListener( new SelectedValueApplicator( session, color ) );
        return b;
    }

    /**
     * Just add the color given to the lastRecentlyUsedColors
     * 
     * @see com.belsatro.jadice.swing.internal.annotation.editors.PopupActivatedPropertyEditor#afterApplyValue(java.lang.Object)
     */
    @Override
    protected void afterApplyValue( Color value )
    {
        // Removing first moves a reused color to the front instead of duplicating it; e.g. [red,
        // blue, green] after blue becomes [blue, red, green].
        lastRecentlyUsedColors.remove( value );
        lastRecentlyUsedColors.add( 0, value );
    }

    /**
     * @return the iconName
     */
    public String getIconName()
    {
        return this.iconName;
    }

    /**
     * @param iconName the iconName to set
     */
    public void setIconName( String iconName )
    {
        this.iconName = iconName;
    }

    /**
     * The Icon Used for the popup-Button
     * 
     * @see com.belsatro.jadice.swing.internal.annotation.editors.PopupActivatedPropertyEditor#createPopupButtonIcon(com.belsatro.jadice.annotation.profiles.PropertyProfile,
     *      List)
     */
    @Override
    protected Icon createPopupButtonIcon( PropertyProfile<Color> property,
                                          List<? extends Annotation> selection )
    {
        // Fails at once for profiles whose type is not Color or a subtype of it.
        if ( !Color.class.isAssignableFrom( property.getPropertyType() ) )
            throw new IllegalArgumentException(
                    "The ColorEditorFactory cannot be used with a property of type "
                            + property.getPropertyType() );

        // iconName has to be set in the property-editor definition; there is no default icon.
        if ( null == this.iconName )
            throw new IllegalStateException(
                    "The parameter iconName for the 'property-editor' definition of property '"
                            + property.getPropertyName()
                            + "' in the annotation profile '"
                            + property.getAnnotationProfile().getName()
                            + "' is missing." );

        return AnnotationHoverEditor.EDITOR_ICONS.getIcon( this.iconName );
    }

    /**
     * If you subclass and need customized behaviour, you should make sure that
     * {@link ColorEditor.ColorEditSession#setValue(Color)} of this
     * {@link PopupEditSession} always gets called.
     */
    @Override
    protected PopupEditSession
            createPopupEditSession( PropertyProfile<Color> property,
                                    JComponent snapInComponent, JButton button,
                                    SwingAnnotationEditor editor,
                                    Collection<? extends Annotation> selection )
    {
        // Must be called on the event dispatch thread.
        TGASwingUtil.ensureEventDispatchThread();

        return new ColorEditSession( property, snapInComponent, button,
                editor, selection );
    }

    public boolean isRespectPreviousAlphaValue()
    {
        return this.respectPreviousAlphaValue;
    }

    /**
     * @param respectPreviousAlphaValue The respectPreviousAlphaValue to set.
     */
    public void setRespectPreviousAlphaValue( boolean respectPreviousAlphaValue )
    {
        this.respectPreviousAlphaValue = respectPreviousAlphaValue;
    }

    /**
     * Edit session for color annotation properties. Always use
     * {@link #setValue(Color)} to apply a new property value when the session
     * is active.
     */
    private class ColorEditSession
    extends PopupEditSession
    {

        ColorEditSession( PropertyProfile<Color> property,
                JComponent snapInComponent, JButton button,
                SwingAnnotationEditor editor,
                Collection<? extends Annotation> selection )
        {
            super( property, snapInComponent, button, editor, selection );
        }

        /**
         * @param value as Color
         * @see PopupEditSession#setValue(Object)
         */
        public void setValue( Color value )
        {
            BeanProperty property = getBeanProperty();
            // an adjusted alpha value applies only to its own annotation
            Color realValue = value;
            // realValue is reset per annotation, so an annotation that keeps no alpha of its
            // own gets the chosen alpha.
            for ( Annotation annotation : getSelection() )
            {
                realValue = value;
                if ( respectPreviousAlphaValue
                        && annotation instanceof ShapeBasedAnnotation )
                {
                    if ( property.getPropertyName().equals( "strokeColor" ) )
                    {
                        // Keeps the chosen RGB with this annotation's alpha, e.g. chosen (255, 0,
                        // 0, 255) and a stroke alpha of 128 give (255, 0, 0, 128).
                        int alpha = ( (ShapeBasedAnnotation) annotation )
                                .getStrokeColor().getAlpha();
                        realValue = new Color( realValue.getRed(),
                                realValue.getGreen(), realValue.getBlue(),
                                alpha );
                    }

                    if ( property.getPropertyName().equals( "fillColor" ) )
                    {
                        int alpha = ( (ShapeBasedAnnotation) annotation )
                                .getFillColor().getAlpha();
                        realValue = new Color( realValue.getRed(),
                                realValue.getGreen(), realValue.getBlue(),
                                alpha );
                    }
                }

                if ( annotation instanceof ShapeBasedAnnotation
                        && property.getPropertyName().equals( "fillColor" )
                        && ( (ShapeBasedAnnotation) annotation ).getFillColor()
                                .equals( realValue ) )
                {
                    // Workaround for setting the fillColor when the current
                    // fillColor is the same as the realValue
                    property.set( annotation, Color.BLACK );
                    property.set( annotation, Color.WHITE );
                }

                if ( annotation instanceof TextAnnotation
                        && property.getPropertyName().equals( "textColor" )
                        && ( (TextAnnotation) annotation ).getTextColor()
                                .equals( realValue ) )
                {
                    // Workaround for setting the textColor when the current
                    // textColor is the same as the realValue
                    property.set( annotation, Color.BLACK );
                    property.set( annotation, Color.WHITE );
                }

                // Applied to every selected annotation, whatever its type.
                property.set( annotation, realValue );
            }
        }

    }
}
