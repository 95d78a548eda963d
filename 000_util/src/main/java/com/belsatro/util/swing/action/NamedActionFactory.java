package com.belsatro.util.swing.action;

/**
 * An {@link ActionFactory} with a name for messages, e.g. its resource.
 */
public interface NamedActionFactory extends ActionFactory {
	String getFactoryName();
}
