package com.belsatro.jadice.printer.internal.render;

import com.belsatro.jadice.document.ProcessingSettings;
import com.belsatro.jadice.document.render.RenderSettings;

/**
 * This class contains settings, used by the jadice printer during the rendering of individual pages.
 * It is an extensions of the {@link RenderSettings}, and can be modified via {@link RenderControls}.
 */
public class PrintRenderSettings implements RenderSettings{
	private static final long	serialVersionUID	= 1L;

	/**
	 * This constant is used as setting name to {@link RenderSettings#update(String, RenderSettings, Object...)} in order
	 * to modifiy whether to trigger printing of byte packed rasters via the
	 * {@linkplain BufferedImage#TYPE_BYTE_BINARY} attribute of {@link BufferedImage} or not.
	 */
	public static final String USE_BYTE_BINARY_WORKAROUND = "USE_BYTE_BINARY_WORKAROUND";
	
	private boolean useTypeByteBinaryWorkaround;	
	
	/**
	 * Constructs a new print rendering settings object
	 */
	public PrintRenderSettings() {
		// intentionally empty	
	}
	
	/**
	 * Copy constructor behind createSnapshot; the snapshot does not follow later changes to this
	 * object.
	 */
	private PrintRenderSettings(final PrintRenderSettings other) {
		this.useTypeByteBinaryWorkaround = other.useTypeByteBinaryWorkaround();
	}

	@Override
	public ProcessingSettings createSnapshot() {
		return new PrintRenderSettings(this);
	}
	
	@Override
	public void update(final String settingName, final RenderSettings other, final Object... arguments) {
		
		// A null name, a null source or a source of another type is rejected with
		// IllegalArgumentException.
		if (settingName == null) {
			throw new IllegalArgumentException("propertyName must not be null.");
		}
		
		if (other == null) {
			throw new IllegalArgumentException("other setting must not be null.");
		}
		
		if(!(other instanceof PrintRenderSettings)) {
			throw new IllegalArgumentException("other setting is not of the same type of this class.");
		}
		
		final PrintRenderSettings settings = (PrintRenderSettings) other;
		// Only USE_BYTE_BINARY_WORKAROUND is copied; any other setting name is ignored without
		// error.
		if(USE_BYTE_BINARY_WORKAROUND.equals(settingName)) {
			this.useTypeByteBinaryWorkaround = settings.useTypeByteBinaryWorkaround;
		}
	}

	/**
	 * @return <em>true</em> if the workaround/flag for byte packed raster printing via {@linkplain BufferedImage#TYPE_BYTE_BINARY}
	 * is set
	 */
	public boolean useTypeByteBinaryWorkaround() {
		return useTypeByteBinaryWorkaround;
	}
	
	/**
	 * Set whether to trigger printing of byte packed bi-tonal rasters via {@linkplain BufferedImage#TYPE_BYTE_BINARY}
	 * @param useTypeByteBinaryWorkaround
	 */
	public void setUseTypeByteBinaryWorkaround(final boolean useTypeByteBinaryWorkaround) {
		this.useTypeByteBinaryWorkaround = useTypeByteBinaryWorkaround;
	}
}
