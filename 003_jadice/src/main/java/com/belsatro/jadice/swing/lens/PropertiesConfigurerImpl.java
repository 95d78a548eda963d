package com.belsatro.jadice.swing.lens;

import com.belsatro.jadice.document.config.ComponentConfigurer;
import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.document.config.PropertiesConfigurer;
import com.belsatro.jadice.document.util.I18N;
import com.belsatro.jadice.document.util.JadicePreferenceHolder;
import com.belsatro.jadice.internal.swing.lens.InputModifiers;
import com.belsatro.util.preferences.PreferenceStore;

import java.awt.Dimension;
import java.text.MessageFormat;

public class PropertiesConfigurerImpl
    implements PropertiesConfigurer
{

  public void configure( final PreferenceStore ps )
  {
    // HoverLens
    Jadice.registerComponentConfigurer( new ComponentConfigurer<HoverLensTool>()
    {
      @Override
      public void configure( HoverLensTool tool )
      {
        // Preferences are given in percent, so 150 becomes a scale of 1.5. The "jadice.lens" key
        // takes precedence, and the "jadice.hover-lens" key is only the fallback.
        tool.setDefaultScale( ps.getPreferenceAsFloat( "jadice.lens.default-scale", ps.getPreferenceAsFloat( "jadice.hover-lens.default-scale", 150f ) ) / 100f ); //$NON-NLS-1$ //$NON-NLS-2$

        tool.setMinimumScale( ps.getPreferenceAsFloat( "jadice.lens.minimum-scale", ps.getPreferenceAsFloat( "jadice.hover-lens.minimum-scale", 0f ) ) / 100f ); //$NON-NLS-1$ //$NON-NLS-2$

        tool.setDefaultScaleStep( ps.getPreferenceAsFloat( "jadice.lens.click-scale-step", ps.getPreferenceAsFloat( "jadice.hover-lens.click-scale-step", 25f ) ) / 100f ); //$NON-NLS-1$ //$NON-NLS-2$
        // Goes through convertToFrozenStateMode: 0 gives DISABLED, 1 gives ENABLED, 2 gives
        // RESET_ON_DOCUMENT_CHANGE, and any other value gives RESET_ON_PAGE_CHANGE.
        int frozenMode = ps.getPreferenceAsInt( "jadice.hover-lens.frozen-state-mode", 3 ); //$NON-NLS-1$
        tool.setFrozenStateMode( convertToFrozenStateMode( frozenMode ) );
        tool.setTextFormat( new MessageFormat( I18N.getBundle( this.getClass() ).getString( "hover.text.lens" ) ) ); //$NON-NLS-1$

        // The button mask and the modifier mask are combined into one int. The defaults give
        // button 1 together with Ctrl.
        final int activationModifiers =   //
                InputModifiers.parseMouseButtonMask( ps.getPreferenceAsString( "jadice.hover-lens.toggle-frozen.mouse-button", "BUTTON1_MASK" ).trim().toLowerCase() ) //$NON-NLS-1$ //$NON-NLS-2$
                        | InputModifiers.parseModifierMask( ps.getPreferenceAsString( "jadice.hover-lens.toggle-frozen.modifier", "CTRL_MASK" ).trim().toLowerCase() ); //$NON-NLS-1$//$NON-NLS-2$
        tool.setActivationModifiers( activationModifiers );

        tool.setIncrementalScaleMouseButton( ps.getPreferenceAsString( "jadice.hover-lens.click-incremental-scale.mouse-button", "BUTTON1_MASK" ).trim().toLowerCase() ); //$NON-NLS-1$ //$NON-NLS-2$
        tool.setIncrementalScaleModifier( ps.getPreferenceAsString( "jadice.hover-lens.click-incremental-scale.modifier", "" ).trim().toLowerCase() );  //$NON-NLS-1$//$NON-NLS-2$

        tool.setDecrementalScaleMouseButton( ps.getPreferenceAsString( "jadice.hover-lens.click-decremental-scale.mouse-button", "BUTTON3_MASK" ).trim().toLowerCase() ); //$NON-NLS-1$ //$NON-NLS-2$
        tool.setDecrementalScaleModifier( ps.getPreferenceAsString( "jadice.hover-lens.click-decremental-scale.modifier", "" ).trim().toLowerCase() );  //$NON-NLS-1$//$NON-NLS-2$

        // These values are read from the "jadice-configuration" store of JadicePreferenceHolder
        // rather than from ps.
        tool.setIncrementalSizeKeyCode( JadicePreferenceHolder.getInstance().getPreferenceAsInt( "jadice-configuration", "jadice.hover-lens.incremental-size.keycode", 0 ) ); //$NON-NLS-1$ //$NON-NLS-2$
        tool.setIncrementalSizeModifier( ps.getPreferenceAsString( "jadice.hover-lens.incremental-size.modifier", "" ).trim().toLowerCase() ); //$NON-NLS-1$ //$NON-NLS-2$

        tool.setDecrementalSizeKeyCode( JadicePreferenceHolder.getInstance().getPreferenceAsInt( "jadice-configuration", "jadice.hover-lens.decremental-size.keycode", 0 ) ); //$NON-NLS-1$ //$NON-NLS-2$
        tool.setDecrementalSizeModifier( ps.getPreferenceAsString( "jadice.hover-lens.decremental-size.modifier", "" ).trim().toLowerCase() ); //$NON-NLS-1$ //$NON-NLS-2$

        tool.setAutoScrollModeOn( JadicePreferenceHolder.getInstance().getPreferenceAsBoolean( "jadice-configuration", "jadice.hover-lens.autoscroll.mode", true ) ); //$NON-NLS-1$ //$NON-NLS-2$

        tool.setUseClickScaling( JadicePreferenceHolder.getInstance().getPreferenceAsBoolean( "jadice-configuration", "jadice.hover-lens.use-click-scaling", true ) ); //$NON-NLS-1$ //$NON-NLS-2$

        int w = JadicePreferenceHolder.getInstance().getPreferenceAsInt( "jadice-configuration", "jadice.hover-lens.size.width", 150 ); //$NON-NLS-1$ //$NON-NLS-2$
        int h = JadicePreferenceHolder.getInstance().getPreferenceAsInt( "jadice-configuration", "jadice.hover-lens.size.heigth", 150 ); //$NON-NLS-1$ //$NON-NLS-2$
        // Zero or negative sizes fall back to 150.
        if ( w <= 0 )
        {
          w = 150;
        }
        if ( h <= 0 )
        {
          h = 150;
        }
        tool.setHoverSize( new Dimension( w, h ) );

        int shape = JadicePreferenceHolder.getInstance().getPreferenceAsInt( "jadice-configuration", "jadice.hover-lens.shape", 2 );  //$NON-NLS-1$//$NON-NLS-2$
        // Only 1 selects a rectangle; every other value, including the default 2, gives a circle.
        switch ( shape )
        {
          case 1 :
            tool.setHoverShape( HoverLensTool.HoverShape.RECTANGLE );
            break;
          default : // default is circle
            tool.setHoverShape( HoverLensTool.HoverShape.CIRCLE );
        }

        // whether the frozen state may be changed inside the lens area
        tool.setChangeFrozenStateInLensArea( JadicePreferenceHolder.getInstance().getPreferenceAsBoolean( "jadice-configuration", "jadice.hover-lens.frozen-state-change-in-lensarea", false ) );  //$NON-NLS-1$//$NON-NLS-2$
      }

    }, new Class[]{ HoverLensTool.class } );

    // Window Lens
    Jadice.registerComponentConfigurer( new ComponentConfigurer<LensView>()
    {
      @Override
      public void configure( LensView lens )
      {
        // Zero or very small values are raised to 0.1 by setMinimumScale.
        lens.setMinimumScale( ps.getPreferenceAsFloat( "jadice.lens.minimum-scale", 0f ) / 100f ); //$NON-NLS-1$
        // The minimum is applied first, so the scale is checked against the configured minimum.
        // For example, a default-scale of 50 (0.5) is taken once the minimum is 0.1.
        lens.setScale( ps.getPreferenceAsFloat( "jadice.lens.default-scale", 100f ) / 100f ); //$NON-NLS-1$ 
        lens.setScaleStep( ps.getPreferenceAsFloat( "jadice.lens.click-scale-step", 25f ) / 100f ); //$NON-NLS-1$

        // The window lens indexes the enum directly: 0 DISABLED, 1 ENABLED, 2
        // RESET_ON_DOCUMENT_CHANGE, 3 RESET_ON_PAGE_CHANGE. Out-of-range values leave the mode
        // unchanged.
        int modeIdx = ps.getPreferenceAsInt( "jadice.window-lens.frozen-state-mode", 2 ); //$NON-NLS-1$ 
        if ( modeIdx >= 0 && modeIdx < FrozenStateMode.values().length )
          lens.setFrozenStateMode( FrozenStateMode.values()[modeIdx] );

      }

    }, new Class[]{ LensView.class } );
  }

  /**
   * Converts an integer representation of enumeration {@link FrozenStateMode} into a {@link FrozenStateMode}
   * 
   * @param mode the integer representation of {@link FrozenStateMode}; 0 maps to {@link FrozenStateMode#DISABLED}, 1 to {@link FrozenStateMode#ENABLED}
   * @return the corresponding {@link FrozenStateMode}. If mode is smaller than 0 or bigger than 3, the value {@link FrozenStateMode#RESET_ON_PAGE_CHANGE} will be returned.
   */
  private static FrozenStateMode convertToFrozenStateMode( int mode )
  {
    switch ( mode )
    {
      case 0 :
      {
        return FrozenStateMode.DISABLED;
      }
      case 1 :
      {
        return FrozenStateMode.ENABLED;
      }
      case 2 :
      {
        return FrozenStateMode.RESET_ON_DOCUMENT_CHANGE;
      }
      default :
      {
        return FrozenStateMode.RESET_ON_PAGE_CHANGE;
      }
    }
  }

}
