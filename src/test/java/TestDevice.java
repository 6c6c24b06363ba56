/*
 * Gives MicroEmulator a windowless device so that tests can decode images and size canvases.
 * install runs once per JVM, since DeviceFactory keeps the device across test classes.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets MicroEmulator's default device with no window, so that images decode and canvases have a
 * size in tests.
 */
class TestDevice implements EmulatorContext
{
	static void install()
	{
		// Later calls reuse the installed device.
		if (DeviceFactory.getDevice() == null)
		{
			J2SEDevice device = new J2SEDevice();
			device.init(new TestDevice());
			DeviceFactory.setDevice(device);
		}
	}

	private final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();
	private final InputMethod inputMethod = new J2SEInputMethod();

	public DisplayComponent getDisplayComponent()
	{
		// With no display component, no window is ever opened.
		return null;
	}

	public InputMethod getDeviceInputMethod()
	{
		return inputMethod;
	}

	public DeviceDisplay getDeviceDisplay()
	{
		return display;
	}

	public FontManager getDeviceFontManager()
	{
		return fontManager;
	}

	public InputStream getResourceAsStream(String name)
	{
		// Resource names are resolved on the test classpath.
		return getClass().getResourceAsStream(name);
	}

	public boolean platformRequest(String url)
	{
		return false;
	}
}
