package kd.bos.fileserver.api;

/**
 * file save path Transformer
 */
public interface PathTransformer {
	/**
	 * @param src  source path
	 * @return
	 */
	public String transform(String src);
}
