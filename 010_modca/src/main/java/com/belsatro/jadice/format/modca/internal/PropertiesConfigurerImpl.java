/*
 * Copies AFP viewer preferences from a PreferenceStore into the MO:DCA reader. configure registers
 * a configurer that picks the MODCAReaderSettings font mode whenever that configurer is invoked,
 * then applies four helpers at once that set static switches on ModcaUtils and ModcaPageSegment,
 * extra file extensions per resource loader type, and the default resource path. The registered
 * configurer keeps a reference to pref, so the store must stay usable after configure returns.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.config.ComponentConfigurer;
import com.belsatro.jadice.document.config.Jadice;
import com.belsatro.jadice.document.config.PropertiesConfigurer;
import com.belsatro.jadice.format.modca.MODCAReaderSettings;
import com.belsatro.jadice.format.modca.resource.DefaultResourceLoader;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.util.preferences.PreferenceStore;

import java.util.StringTokenizer;

public class PropertiesConfigurerImpl implements PropertiesConfigurer {

  @Override
  public void configure( final PreferenceStore pref ) {

    Jadice.registerComponentConfigurer( new ComponentConfigurer<MODCAReaderSettings>() {

      @Override
      public void configure( MODCAReaderSettings readerSettings ) {

        // The preference is an ordinal into FontMode, read each time the configurer runs.
        final int fontMode = pref.getPreferenceAsInt( "jadice.viewer.afp-font-mode", 0 );

        // Out-of-range values, such as -1 or one equal to the number of constants, fall back to
        // MAPPED instead of failing.
        if( fontMode >= 0 && fontMode < MODCAReaderSettings.FontMode.values().length ) {
          readerSettings.setFontMode( MODCAReaderSettings.FontMode.values()[fontMode] );
        } else {
          readerSettings.setFontMode( MODCAReaderSettings.FontMode.MAPPED );
        }

      }

    }, MODCAReaderSettings.class );

    configureModcaUtils( pref );
    configureModcaPageSegment( pref );
    configureResourceLoaderTypes( pref );
    configureDefaultResourceLoader( pref );

  }

  protected void configureDefaultResourceLoader( final PreferenceStore pref ) {

    // Passes null when the preference is absent.
    DefaultResourceLoader.setDefaultPath( pref.getPreferenceAsString( "jadice.viewer.afp-resource-path", null ) );

  }

  protected void configureResourceLoaderTypes( final PreferenceStore pref ) {

    for( ResourceLoader.Type t : ResourceLoader.Type.values() ) {

      String extFilter = null;
      // A type-specific key such as the base key plus "." plus the type's name takes precedence.
      extFilter = pref.getPreferenceAsString( "jadice.viewer.afp-resource-extension." + t.name(), extFilter );
      if( null == extFilter ) {
        // The generic key is read only when no type-specific value exists.
        extFilter = pref.getPreferenceAsString( "jadice.viewer.afp-resource-extension", extFilter );
      }

      if( extFilter != null ) {
        // Values are semicolon-separated, and StringTokenizer skips empty tokens, so ".afp;;.ovl"
        // adds two extensions.
        StringTokenizer tokens = new StringTokenizer( extFilter, ";", false );
        while( tokens.hasMoreElements() ) {
          t.getAdditionalExtensions().add( tokens.nextToken() );
        }
      }
    }

  }

  protected void configureModcaPageSegment( final PreferenceStore pref ) {

    ModcaPageSegment.showInlineAnnotation = pref.getPreferenceAsBoolean( "jadice.viewer.afp-show-inline-annotation",
        false );

    // Stored as a raw integer without a range check.
    ModcaPageSegment.adjustPagesizeMode = pref.getPreferenceAsInt( "jadice.viewer.afp-size-behaviour-overlay", 0 );

    // any configured page size modification enables the page size mapping
    ModcaPageSegment.usePagesizeMapping = false
        | pref.getPreferenceAsString( "jadice.viewer.afp-page-size-modification", null ) != null
        | pref.getPreferenceAsString( "jadice.viewer.afp-page-size-modification.ci", null ) != null
        | pref.getPreferenceAsString( "jadice.viewer.afp-page-size-modification.nci", null ) != null;

  }

  protected void configureModcaUtils( final PreferenceStore pref ) {

    ModcaUtils.useJive2IocaMode = pref.getPreferenceAsBoolean( "jadice.viewer.afp-jive2-ioca-mode", false );
    ModcaUtils.useJpegColorFix = pref.getPreferenceAsBoolean( "jadice.viewer.afp-jpeg-color-fix", false );
    ModcaUtils.jpegColorFixMode = pref.getPreferenceAsInt( "jadice.viewer.afp-jpeg-color-fix-mode", 0 );
    ModcaUtils.useTextRotationMode = pref.getPreferenceAsBoolean( "jadice.viewer.afp-text-rotation-mode", false );

  }

  private int fontMode;

}
