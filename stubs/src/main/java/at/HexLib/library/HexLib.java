/*
 * Stand-in for the HexLib hex viewer component (at.HexLib.library), outside code that no package
 * registry serves. It holds only the members the AFP tree details views call: a read-only hex view
 * showing offsets, hex bytes and the text the bytes give in the chosen code page.
 */
package at.HexLib.library;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.UnsupportedEncodingException;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import com.belsatro.jadice.document.internal.codec.modca.CpConvert;

public class HexLib extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final int BYTES_PER_ROW = 16;

	private final JTextArea area = new JTextArea();

	private byte[] content;

	/** null: the text column shows ISO-8859-1 */
	private CpConvert converter;

	public HexLib(byte[] content) {
		super(new BorderLayout());
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		add(area);
		setByteContent(content);
	}

	public void setByteContent(byte[] content) {
		this.content = content != null ? content : new byte[0];
		update();
	}

	public void setCodePageConverter(CpConvert converter) {
		this.converter = converter;
		update();
	}

	private void update() {
		final StringBuilder sb = new StringBuilder();
		for (int row = 0; row < content.length; row += BYTES_PER_ROW) {
			final int n = Math.min(BYTES_PER_ROW, content.length - row);
			sb.append(String.format("%08X  ", row));
			for (int i = 0; i < BYTES_PER_ROW; i++)
				sb.append(i < n ? String.format("%02X ", content[row + i] & 0xff) : "   ");
			sb.append(' ');
			for (int i = 0; i < n; i++)
				sb.append(charAt(row + i));
			sb.append('\n');
		}
		area.setText(sb.toString());
		area.setCaretPosition(0);
	}

	private char charAt(int offset) {
		String s;
		try {
			s = converter != null ? converter.toString(content, offset, 1) : new String(content, offset, 1, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return '.';
		}
		return s.length() == 1 && !Character.isISOControl(s.charAt(0)) ? s.charAt(0) : '.';
	}
}
