package com.galvedor.aircraft;

final class ResourceKey {

	/**
	 * Registers the texture and keeps its CubeMesh index in textureIndex. When there is no data,
	 * nothing is registered and the fields keep their defaults.
	 */
	ResourceKey(CubeMesh parent, ModelTexture tex) {

		if (tex.data == null) return;
		kind = tex.kind;

		width = tex.imageWidth;
		height = tex.imageHeight;
		// With 9999 the data is read as a texture name, not image bytes. Only the part after the
		// last '_' is kept.
		if (width == 9999) {
			String fullName = new String(tex.data);
			int marker = fullName.lastIndexOf('_');
			String name = fullName.substring(marker + 1);

			// without a source name the full texture name is registered
			if (parent.sourceName != null)
				name = parent.sourceName + "#@" + name;
			else
				name = fullName;

			textureIndex = CubeMesh.registerFile(name, height);
		} else
			textureIndex = CubeMesh.registerRawImage(tex.data, width, height);
	}

	private int height;
	private int width;
	public short kind;
	public int textureIndex;
}
