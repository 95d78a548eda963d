package com.belsatro.jadice.format.modca.internal.codec.modca;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Element annotation is used to describe a part of the content of a
 * {@link ModcaStruct}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Element {
	/**
	 * The data type of this element
	 */
	String type();
	
	/**
	 * Optional name of this element.
	 */
  String name() default "";

  /**
   * If a static length is to be assigned it can be declared here.
   * @return the length of the element.
   */
  int length() default 0;

  /**
   * Class used to describe more complex content of this element.
   */
  Class<? extends RepeatingGroup> clazz() default RepeatingGroup.class;

  /**
   * The {@link BaseTriplet} types allowed within this element.
   */
  Class<?extends BaseTriplet>[] allowed() default {};
  
  /**
   * Special values of this element.
   */
  Value[] values() default {};

  /**
   * If this element is itself composed of bits fields those can be described here.
   */
  BITSField[] bitFields() default {};
  
}
