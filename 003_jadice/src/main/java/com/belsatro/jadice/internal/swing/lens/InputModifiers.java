package com.belsatro.jadice.internal.swing.lens;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Some helper methods to handle modifiers
 */
public final class InputModifiers
{
  private InputModifiers()
  {

  }

  /**
   * Matching is by substring, ignoring case, so any separator works. For example,
   * "CTRL_MASK+SHIFT_MASK" gives CTRL_DOWN_MASK | SHIFT_DOWN_MASK, and unknown or empty text gives
   * 0.
   */
  public static int parseModifierMask( String str )
  {
    int modifier = 0;
    str = str.toLowerCase();
    if ( str.contains( "ctrl_mask" ) )
    {
      modifier |= InputEvent.CTRL_DOWN_MASK;
    }
    if ( str.contains( "alt_mask" ) )
    {
      modifier |= InputEvent.ALT_DOWN_MASK;
    }
    if ( str.contains( "shift_mask" ) )
    {
      modifier |= InputEvent.SHIFT_DOWN_MASK;
    }
    return modifier;
  }
  
  /**
   * Uses the same matching, but builds the result from KeyEvent key codes, which are plain
   * numbers, not bits. With one recognized name the result is that key's code; with none it is 0.
   */
  public static int parseModifierKey( String str )
  {
    int modifier = 0;
    str = str.toLowerCase();
    if ( str.contains( "ctrl_mask" ) )
    {
      modifier |= KeyEvent.VK_CONTROL;
    }
    if ( str.contains( "alt_mask" ) )
    {
      modifier |= KeyEvent.VK_ALT;
    }
    if ( str.contains( "shift_mask" ) )
    {
      modifier |= KeyEvent.VK_SHIFT;
    }
    return modifier;
  }

  /**
   * Requires an exact name after trimming. Any other input, including empty text, gives -1, which
   * has every bit set if it is ORed into a mask.
   */
  public static int parseMouseButtonMask( String str )
  {
    str = str.toLowerCase().trim();
    if ( "button1_mask".equals( str ) )
    {
      return InputEvent.BUTTON1_DOWN_MASK;
    }
    else if ( "button2_mask".equals( str ) )
    {
      return InputEvent.BUTTON2_DOWN_MASK;
    }
    else if ( "button3_mask".equals( str ) )
    {
      return InputEvent.BUTTON3_DOWN_MASK;
    }
    else
      return -1;
  }

  /**
   * Accepts the same names as parseMouseButtonMask but returns the button number used by
   * getButton(), or -1.
   */
  public static int parseMouseButton( String str )
  {
    str = str.toLowerCase().trim();
    if ( "button1_mask".equals( str ) )
    {
      return MouseEvent.BUTTON1;
    }
    else if ( "button2_mask".equals( str ) )
    {
      return MouseEvent.BUTTON2;
    }
    else if ( "button3_mask".equals( str ) )
    {
      return MouseEvent.BUTTON3;
    }
    else
      return -1;
  }
  
  /**
   * Accepts both the extended and the old-style button bits. When several buttons are set, the
   * lowest button wins; with none set, the result is NOBUTTON.
   */
  public static int buttonMaskToMouseButton( int mask )
  {
    if ( ( mask & ( InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON1_MASK ) ) != 0 )
    {
      return MouseEvent.BUTTON1;
    }
    else if ( ( mask & ( InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON2_MASK ) ) != 0 )
    {
      return MouseEvent.BUTTON2;
    }
    else if ( ( mask & ( InputEvent.BUTTON3_DOWN_MASK | InputEvent.BUTTON3_MASK ) ) != 0 )
    {
      return MouseEvent.BUTTON3;
    }
    else
      return MouseEvent.NOBUTTON;
  }

  /**
   * This method returns true, if the button of a {@linkplain MouseEvent} as well as the modifiers contained in buttonMask match a specific one.
   * 
   * @param event the {@linkplain MouseEvent}
   * @param buttonMask the one mouse button mask to test against
   * @return true if the button and modifiers match the specification, false otherwise
   * @see InputModifiers#buttonMaskToMouseButton(int)
   * @see MouseEvent#getButton()
   */
  public static boolean matchMouseButtonAndModifiers( MouseEvent event, int buttonMask )
  {
    // The one mask supplies both the button and, once its button bits are stripped, the modifiers.
    return matchMouseButtonAndModifiers( event, buttonMaskToMouseButton( buttonMask ), buttonMask );
  }

  /**
   * This method returns true, if the button of a {@linkplain MouseEvent} as well as the modifiers specified by modifiersMask match a specific one.
   * 
   * @param event the {@linkplain MouseEvent}
   * @param button the one mouse button specified by the {@linkplain MouseEvent}
   * @param modifiersMask the mask for the modifiers to match against
   * @return true if the button and modifiers match the specification, false otherwise
   * @see InputModifiers#buttonMaskToMouseButton(int)
   * @see MouseEvent#getButton()
   */
  public static boolean matchMouseButtonAndModifiers( MouseEvent event, int button, int modifiersMask )
  {
    // Button bits are removed so that only keyboard modifiers are compared with getModifiersEx.
    // The button itself is checked through getButton.
    final int maskedOutMouseButtons = maskOutMouseButtons( modifiersMask );
    // Subset test: extra modifiers held on the event still match, so a mask with CTRL matches
    // Ctrl+Shift, and a mask without modifiers matches any modifier state.
    final boolean modifiersMatch = ( event.getModifiersEx() & maskedOutMouseButtons ) == maskedOutMouseButtons;
    final boolean buttonMatch = event.getButton() == button;
    return modifiersMatch && buttonMatch;
  }

  public static int maskOutMouseButtons( int modifiers )
  {
    // Mask = BUTTON1/2/3 down masks and BUTTON1/2/3 masks as declared in java.awt.event.InputEvent
    return modifiers &  ~ ( InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON1_MASK | InputEvent.BUTTON2_DOWN_MASK
        | InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_DOWN_MASK | InputEvent.BUTTON3_MASK );
  }

  /**
   * Keeps the mouse button bits; this is the counterpart of maskOutMouseButtons.
   */
  public static int maskOutModifiers( int mask )
  {
    // Mask = Alt, Control and Shift, both as down masks and as old-style masks
    return mask & ~ ( InputEvent.ALT_DOWN_MASK | InputEvent.ALT_MASK | InputEvent.CTRL_DOWN_MASK
        | InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK );
  }

}
