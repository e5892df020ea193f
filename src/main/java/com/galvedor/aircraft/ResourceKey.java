package com.galvedor.aircraft;

final class ResourceKey {

	/**
	 * Registers the texture with CubeMesh and keeps the id in hashId. When there is no data,
	 * nothing is registered and the fields keep their defaults.
	 */
	ResourceKey(CubeMesh parent, ModelTexture tex) {

		if (tex.data == null) return;
		kind = tex.width;

		nameCode = tex.depth;
		flags = tex.format;
		// With 9999 the data is read as a texture name, not image bytes. Only the part after the
		// last '_' is kept.
		if (nameCode == 9999) {
			String fullName = new String(tex.data);
			int marker = fullName.lastIndexOf('_');
			String name = fullName.substring(marker + 1);

			// without a source name the full texture name is registered
			if (parent.sourceName != null)
				name = parent.sourceName + "#@" + name;
			else
				name = fullName;

			hashId = CubeMesh.registerFile(name, flags);
		} else
			hashId = CubeMesh.registerRawImage(tex.data, nameCode, flags);
	}

	private int flags;
	private int nameCode;
	public short kind;
	public int hashId;
}
