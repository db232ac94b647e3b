/*
 * Supplies the compare framework with a name, the type "java", which selects the viewer, and the
 * text as a byte stream decoded with getCharset.
 */
package ixtatro.ui.handler.fixedreturn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.swt.graphics.Image;

/**
 * One side of the compare dialog: a named Java text.
 */
public class CompareDocument implements ITypedElement, IEncodedStreamContentAccessor {

	private String name;
	private String content;

	public CompareDocument(String name, String content) {
		this.name = name;
		this.content = content;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public String getType() {
		return "java";
	}

	@Override
	public InputStream getContents() {
		// A new stream on each call, so the text can be read repeatedly; its encoding must match
		// what getCharset reports.
		return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getCharset() {
		return StandardCharsets.UTF_8.name();
	}
}
