package kd.bos.fileserver.api.impl;

import kd.bos.fileserver.api.PathTransformer;

/**
 * The download url already points at /file/getImage.do, so it is handed on unchanged.
 */
public class NginxUrlTransformerImpl implements PathTransformer {

	@Override
	public String transform(String src) {
		return src;
	}
}
