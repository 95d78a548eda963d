package com.belsatro.jadice.document.render;

import com.belsatro.jadice.document.AbstractProcessingControls;
import com.belsatro.jadice.document.ProcessingSettings;
import com.belsatro.jadice.document.util.GraphicsEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The <code>DefaultRenderControls</code> class implements the {@link com.belsatro.jadice.document.render.RenderControls}
 * interface. It is the default {@link com.belsatro.jadice.document.render.RenderControls} implementation of the
 * <code>com.belsatro.jadice.document</code> API.</p>
 * <p/>
 * Beside the specific {@link com.belsatro.jadice.document.render.RenderSettings} it also holds an arbitrary number of additional
 * {@link com.belsatro.jadice.document.render.RenderSettings}.</p>
 * <p/>
 * In addition to its abilities as a set of {@link com.belsatro.jadice.document.render.RenderSettings} the
 * <code>DefaultRenderControls</code> allows registration of {@link com.belsatro.jadice.document.render.RenderSettingsListener}s.</p>
 * <p/>
 * When modifying this class please keep in mind the "Everything cached has to be immutable"-rule and if you don't know
 * what this means please <em>do not</em> touch this class.</p>
 */
public class DefaultRenderControls extends AbstractProcessingControls<RenderSettings>implements RenderControls {

	/**
	 * @return toClone itself, or a default instance of {@link DefaultRenderControls} using the screen resolution if
	 *         toClone is null.
	 */
	public static RenderControls getNotNull(RenderControls toClone) {
		// A null argument yields a fresh default whose base settings use the screen resolution. A
		// non-null argument is returned unchanged, not copied.
		if (toClone == null) {
			toClone = new DefaultRenderControls();
			toClone.getBaseRenderSettings().setDeviceResolution(GraphicsEnvironment.getScreenResolution());
		}
		return toClone;
	}

	/**
	 * These three fields mirror the map entries under their own class keys. Any replacement must
	 * update both and then reattach the change handler, or the getters and the map diverge.
	 */
	private BaseRenderSettings baseRenderSettings;

	private ImageRenderSettings imageRenderSettings;

	private TextRenderSettings textRenderSettings;

	/** Creates a new instance of <code>DefaultRenderControls</code> class. */
	public DefaultRenderControls() {
		this.baseRenderSettings = new BaseRenderSettings();
		this.imageRenderSettings = new ImageRenderSettings();
		this.textRenderSettings = new TextRenderSettings();

		settings.put(BaseRenderSettings.class, baseRenderSettings);
		settings.put(ImageRenderSettings.class, imageRenderSettings);
		settings.put(TextRenderSettings.class, textRenderSettings);

		// The listener list and handler field initializers have already run after the super call,
		// so every listenable settings object gets this instance's handler.
		this.updateChangeHandler();
	}

	/**
	 * Creates a new instance of this class with the same settings contained in
	 * <code>clonable</code>.
	 * 
	 * @param clonable
	 */
	public DefaultRenderControls(DefaultRenderControls clonable) {
		super(clonable);

		// Snapshots keep the copy from sharing the three built-in settings objects with the
		// original. The listener list of the copy starts empty; listeners are not carried over.
		this.baseRenderSettings = clonable.baseRenderSettings.createSnapshot();
		this.imageRenderSettings = clonable.imageRenderSettings.createSnapshot();
		this.textRenderSettings = clonable.textRenderSettings.createSnapshot();

		this.settings.put(BaseRenderSettings.class, baseRenderSettings);
		this.settings.put(ImageRenderSettings.class, imageRenderSettings);
		this.settings.put(TextRenderSettings.class, textRenderSettings);

		this.updateChangeHandler();
	}

	@Override
	public void clearSettings(Class<? extends RenderSettings> settings) {
		
		// Detach the removed object first, so later changes to it no longer reach this instance's
		// listeners.
		ProcessingSettings setting = this.settings.remove(settings);
		if (setting != null && setting instanceof AbstractListenableRenderSettings) {
			((AbstractListenableRenderSettings) setting).setSettingsChangeHandler(null);
		}
		
		// The three built-in types are replaced by fresh defaults, so their getters never return
		// null; any other type is simply removed. Clearing fires no listener event.
		if (BaseRenderSettings.class.equals(settings)) {
			this.baseRenderSettings = new BaseRenderSettings();
			this.settings.put(BaseRenderSettings.class, baseRenderSettings);
		} else if (ImageRenderSettings.class.equals(settings)) {
			this.imageRenderSettings = new ImageRenderSettings();
			this.settings.put(ImageRenderSettings.class, imageRenderSettings);
		} else if (TextRenderSettings.class.equals(settings)) {
			this.textRenderSettings = new TextRenderSettings();
			this.settings.put(TextRenderSettings.class, textRenderSettings);
		}

		this.updateChangeHandler();
	}

	/**
	 * Returns the basic render settings.
	 * 
	 * @return the basic render settings.
	 */
	@Override
	public BaseRenderSettings getBaseRenderSettings() {
		return baseRenderSettings;
	}

	/**
	 * Returns the settings related to image rendering.
	 * 
	 * @return the settings related to image rendering.
	 */
	@Override
	public ImageRenderSettings getImageRenderSettings() {
		return imageRenderSettings;
	}

	/**
	 * Returns the settings related to text rendering.
	 * 
	 * @return the settings related to text rendering.
	 */
	@Override
	public TextRenderSettings getTextRenderSettings() {
		return textRenderSettings;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <S extends RenderSettings> S getSettings(Class<S> settingsClass) {
		
		RenderSettings result = settings.get(settingsClass);
		if (result == null) {
			// The superclass may have added an entry to the map, so the handler is reattached to
			// cover it.
			result = super.getSettings(settingsClass);
			this.updateChangeHandler();
		}
		return (S) result;
	}


	private final class SettingsChangeHandlerImpl implements SettingsChangeHandler {

		/** Forwards a settings change to all registered {@link RenderSettingsListener}s. */
		@Override
		public void fireSettingsChanged(RenderSettings settings, String key, Object oldValue, Object newValue) {

			final RenderSettingsEvent evt = new RenderSettingsEvent(DefaultRenderControls.this, settings, key, oldValue, newValue);
			// Iterates a snapshot of the copy-on-write list: listeners added or removed during
			// dispatch do not affect this event. A listener that throws stops delivery to the
			// rest.
			for (final RenderSettingsListener l : listeners) {
				l.settingsChanged(evt);
			}
		}

	}

	private final CopyOnWriteArrayList<RenderSettingsListener> listeners = new CopyOnWriteArrayList<RenderSettingsListener>();
	private final SettingsChangeHandlerImpl changeHandler = new SettingsChangeHandlerImpl();

	public void addRenderSettingsListener(final RenderSettingsListener listener) {

		if (listener == null) {
			throw new IllegalArgumentException("listener must not be null.");
		}
		// Duplicates are allowed; a listener added twice is notified twice and must be removed
		// twice.
		this.listeners.add(listener);
	}

	public void removeRenderSettingsListener(final RenderSettingsListener listener) {

		if (listener == null) {
			throw new IllegalArgumentException("listener must not be null.");
		}
		this.listeners.remove(listener);
	}

	public List<RenderSettingsListener> getRenderSettingsListeners() {

		// Returns a copy; changing it does not change the registrations.
		return new ArrayList<RenderSettingsListener>(this.listeners);
	}

	private void updateChangeHandler() {

		// Runs after every map change and sets the handler on all listenable entries, not only on
		// new ones.
		for (final RenderSettings value : settings.values()) {
			if (value instanceof AbstractListenableRenderSettings) {
				((AbstractListenableRenderSettings) value).setSettingsChangeHandler(changeHandler);
			}
		}
	}

	@Override
	public DefaultRenderControls createSnapshot() {

		return new DefaultRenderControls(this);
	}

	@Override
	public Collection<RenderSettings> getSettings() {
		// Unmodifiable view of the map values, not a copy; it reflects later additions and clears.
		return Collections.unmodifiableCollection(settings.values());
	}

}
