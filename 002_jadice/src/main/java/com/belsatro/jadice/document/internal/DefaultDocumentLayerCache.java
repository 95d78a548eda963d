/*
 * Maps layer names to weakly held DocumentLayer instances, starting with four built-in layers. A
 * lookup returns null when the name is unknown or its layer has been garbage collected.
 */
package com.belsatro.jadice.document.internal;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.DocumentLayerCache;
import com.belsatro.util.base.Objects;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DefaultDocumentLayerCache implements DocumentLayerCache {

	private final Map<String, WeakReference<DocumentLayer>> layersByName = new HashMap<String, WeakReference<DocumentLayer>>();

	public DefaultDocumentLayerCache() {
		for (DocumentLayer l : new DocumentLayer[] { DocumentLayer.ANNOTATIONS,
				DocumentLayer.FORM, DocumentLayer.DEFAULT,
				DocumentLayer.BACKGROUND }) {
			layersByName.put(l.getName(), new WeakReference<DocumentLayer>(l));
		}
	}

	@Override
	public DocumentLayer getDocumentLayer(String name, int priority) {
		if (name == null)
			throw new IllegalArgumentException("name must not be null");

		WeakReference<DocumentLayer> dlRef = layersByName.get(name);
		if (dlRef == null)
			return null;

		DocumentLayer dl = dlRef.get();
		if (dl == null)
			return null;

		// A differing priority is tolerated only when the caller passes DEFAULT's priority. For
		// example, asking for an existing layer with DEFAULT's priority returns it whatever its
		// own priority is, while any other mismatch throws.
		if (dl.getPriority() != priority
				&& priority != DocumentLayer.DEFAULT.getPriority())
			throw new IllegalArgumentException("The requested priority ("
					+ priority
					+ ") differs from the existing one (" + dl.getPriority()
					+ ")");

		return dl;
	}

	@Override
	public void putDocumentLayer(DocumentLayer dl) {
		Objects.assertNotNull("layer", dl);
		// Replaces any earlier entry with the same name, so the newest layer for a name wins.
		layersByName.put(dl.getName(), new WeakReference<DocumentLayer>(dl));
	}

}
