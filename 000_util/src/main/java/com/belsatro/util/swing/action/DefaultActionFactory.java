package com.belsatro.util.swing.action;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.swing.IconManager;
import com.belsatro.util.swing.action.injection.InjectedCommand;
import com.belsatro.util.swing.action.injection.ParameterInjector;
import com.belsatro.util.swing.menu.MenuBuilder;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Creates {@link CommandAction}s from an action-definition resource, a properties file. Per action
 * name <i>N</i>:
 * 
 * <pre>
 * N.command = fully qualified class of the command (an InjectedCommand with a public no-arg constructor)
 * N.command.P = value of the command's parameter P (see the command's &#64;Parameter setters)
 * N.label = text; N.tooltip = tool tip
 * N.icon = key of the icon in the sets named by "icons" (small) and "largeIcons" (large)
 * N.mnemonic = letter or digit, e.g. W
 * N.accelerator = key stroke as KeyStroke.getKeyStroke(String) reads it, e.g. ctrl PLUS
 * N.type = how menus show it: DEFAULT, CHECKBOX or RADIOBUTTON (see MenuBuilder.ItemType)
 * </pre>
 * 
 * and for the whole file:
 * 
 * <pre>
 * icons = base name of an IconManager icon set, e.g. /com/example/resources/icons16
 * largeIcons = the same for large icons
 * link = resource of another action file, asked for the names this one does not define
 * </pre>
 * 
 * Only N.command is required. Each call to {@link #getAction(Context, String)} creates a new
 * command and action.
 */
public class DefaultActionFactory implements NamedActionFactory, NamedCommandFactory {
	private static final Logger log = LoggerFactory.getLogger(DefaultActionFactory.class);

	private static final Map<String, DefaultActionFactory> INSTANCES = new HashMap<String, DefaultActionFactory>();

	protected final String resource;
	protected final Properties definitions = new Properties();
	private final DefaultActionFactory link;

	protected DefaultActionFactory(String resource) {
		this.resource = resource;
		try (InputStream in = DefaultActionFactory.class.getResourceAsStream(resource)) {
			if (in == null) {
				log.error("Action definitions not found: " + resource);
			} else {
				definitions.load(in);
			}
		} catch (IOException e) {
			log.error("Could not read action definitions " + resource, e);
		}
		String linked = definitions.getProperty("link");
		link = linked != null ? getInstance(linked.trim()) : null;
	}

	/**
	 * Returns the factory reading the given resource, loaded once.
	 */
	public static DefaultActionFactory getInstance(String resource) {
		return getInstance(INSTANCES, resource, DefaultActionFactory::new);
	}

	protected static synchronized <F> F getInstance(Map<String, F> instances, String resource, Function<String, F> create) {
		F factory = instances.get(resource);
		if (factory == null) {
			factory = create.apply(resource);
			instances.put(resource, factory);
		}
		return factory;
	}

	@Override
	public CommandAction getAction(Context context, String name) {
		if (definitions.getProperty(name + ".command") == null) {
			if (link != null) {
				return link.getAction(context, name);
			}
			log.error("No action \"" + name + "\" in " + getLinkedFactoryDescription());
			return null;
		}
		Command command = getCommand(name);
		List<Command> commands = command != null ? Collections.singletonList(command) : Collections.<Command> emptyList();
		String mnemonic = definitions.getProperty(name + ".mnemonic");
		String accelerator = definitions.getProperty(name + ".accelerator");
		String type = definitions.getProperty(name + ".type");
		return new CommandAction(context, commands, name, definitions.getProperty(name + ".label"),
				definitions.getProperty(name + ".tooltip"), null, getIcon(name, "icons"), getIcon(name, "largeIcons"), name,
				type != null ? MenuBuilder.ItemType.valueOf(type.trim()) : null,
				mnemonic != null ? Character.toUpperCase(mnemonic.trim().charAt(0)) : KeyEvent.VK_UNDEFINED,
				accelerator != null ? KeyStroke.getKeyStroke(accelerator.trim()) : null);
	}

	private Icon getIcon(String name, String set) {
		String key = definitions.getProperty(name + ".icon");
		String base = definitions.getProperty(set);
		IconManager icons = key != null && base != null ? IconManager.getInstance(DefaultActionFactory.class, base.trim()) : null;
		return icons != null ? icons.getIcon(key.trim()) : null;
	}

	/**
	 * Creates the command of the named action with its parameters; <code>null</code> (logged) if
	 * that fails or the command is not available here.
	 */
	@Override
	public Command getCommand(String name) {
		String className = definitions.getProperty(name + ".command");
		if (className == null && link != null) {
			return link.getCommand(name);
		}
		try {
			InjectedCommand command = (InjectedCommand) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			command.setKey(name);
			ParameterInjector.create(command.getClass()).inject(command, p -> definitions.getProperty(name + ".command." + p));
			if (!command.isAvailable()) {
				log.info("Command of action \"" + name + "\" is not available");
				return null;
			}
			return command;
		} catch (ReflectiveOperationException | RuntimeException e) {
			log.error("Could not create the command of action \"" + name + "\" in " + resource, e);
			return null;
		}
	}

	@Override
	public String getFactoryName() {
		return resource;
	}

	/**
	 * Describes this factory's resource and those it links to, e.g. "/a.properties -&gt; /b.properties".
	 */
	public String getLinkedFactoryDescription() {
		return link != null ? resource + " -> " + link.getLinkedFactoryDescription() : resource;
	}
}
