/*
 * Serves file upload and download over raw TCP with Netty. start() binds the port with one boss
 * thread and a default worker group, then blocks until the channel closes; stop() closes the
 * channel and shuts both groups down. Each connection's pipeline cuts the stream into frames by a
 * 4-byte length prefix, puts the same prefix on outgoing frames, and hands every whole frame to
 * FileServiceHandler. The handler reads the version and head and calls the WebFileService from
 * WebFileServiceFactory to save or download. It then writes one answer frame in the request's
 * version and closes the connection.
 */
package kd.bos.fileserver.api.impl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.io.ByteStreams;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import kd.bos.fileserver.api.Argument;
import kd.bos.fileserver.api.FileInfo;
import kd.bos.fileserver.api.FileServer;
import kd.bos.fileserver.api.RequestContext;
import kd.bos.fileserver.api.WebFileService;
import kd.bos.fileserver.api.WebFileServiceFactory;
import kd.bos.fileserver.util.ResolveUtils;

import org.apache.log4j.Logger;

/**
 * TCP文件服务：一个连接一个请求一个应答。每条消息一帧：4字节长度，版本（4个ASCII字节），4字节头长度，
 * UTF-8的头（v1.0为JSON，v0.0为k=v,k=v），其后为文件内容。
 */
public class NettyFileServer implements FileServer {

	private static Logger logger = Logger.getLogger(NettyFileServer.class);

	/**
	 * Room for the version and the head in a frame, beside the file.
	 */
	private static final int HEAD_MAX_SIZE = 64 * 1024;

	private int port;

	/**
	 * These fields are volatile so that stop(), called from another thread, sees the groups and
	 * channel that start() set.
	 */
	private volatile EventLoopGroup bossGroup;

	private volatile EventLoopGroup workerGroup;

	private volatile Channel channel;

	public NettyFileServer(int port) {
		this.port = port;
	}

	/**
	 * Binds the port and blocks until stop().
	 */
	@Override
	public void start() {
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		// The largest accepted frame is the storage strategy's file size limit plus 64 KiB for
		// version and head; a 10 MiB limit, for example, gives 10485760 + 65536 = 10551296 bytes,
		// and the decoder refuses anything longer.
		int maxFrameLength = (int) DefaultStorageStrategy.instance.getFileMaxSize() + HEAD_MAX_SIZE;
		try {
			ServerBootstrap bootstrap = new ServerBootstrap();
			bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {
							// The decoder reads a 4-byte length at offset 0 with no adjustment and
							// strips those 4 bytes, so the handler's buffer starts at the version.
							// LengthFieldPrepender(4) writes the answer's byte count in front of
							// it. A new handler is made for each channel because the handler is
							// not sharable.
							ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(maxFrameLength, 0, 4, 0, 4),
									new LengthFieldPrepender(4), new FileServiceHandler());
						}
					});
			// sync() waits for the bind and throws if the port is taken; closeFuture().sync() then
			// holds this thread until the channel is closed, normally by stop().
			channel = bootstrap.bind(port).sync().channel();
			logger.info("Netty file server started on port " + port);
			channel.closeFuture().sync();
		} catch (Exception e) {
			logger.error("Netty file server error, port:" + port, e);
		} finally {
			// This also runs after a failed bind, so the event loop threads started above are
			// released either way.
			stop();
		}
	}

	@Override
	public void stop() {
		// Waiting for the close means the port is free when stop() returns, which a second server
		// on the same port needs; the event loop shutdowns are not waited on.
		if (channel != null) {
			channel.close().awaitUninterruptibly();
		}
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
		}
		if (workerGroup != null) {
			workerGroup.shutdownGracefully();
		}
	}

	private static class FileServiceHandler extends SimpleChannelInboundHandler<ByteBuf> {

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
			// The answer defaults to v1.0, so even a frame with an unknown version gets an answer,
			// written as JSON.
			FileServiceVersion version = FileServiceVersion.VERSION1;
			Map<String, String> result = new HashMap<>();
			// This stays empty unless a download finds the file; upload answers never carry
			// content.
			byte[] content = new byte[0];
			try {
				FileServiceVersion requested = FileServiceVersion
						.getValueOf(msg.readCharSequence(4, StandardCharsets.US_ASCII).toString());
				if (requested == null) {
					throw new IllegalArgumentException("Unsupported version.");
				}
				version = requested;
				// The next int is the head's byte length, and the head follows as UTF-8;
				// everything left in the frame is the file content that upload reads.
				String headString = msg.readCharSequence(msg.readInt(), StandardCharsets.UTF_8).toString();
				// A v0.0 head is comma-separated k=v pairs; any other accepted version is parsed
				// as JSON.
				Map<String, String> head = version == FileServiceVersion.VERSION0 ? ResolveUtils.resolveOld(headString)
						: ResolveUtils.resolveJson(headString);
				WebFileService service = WebFileServiceFactory.getFileService();
				String action = head.get("action");
				if ("upload".equals(action)) {
					// The remaining bytes of the frame are streamed to save(), and the stored url
					// is returned, so a head url of "tcp/t.txt" answers "/tcp/t.txt".
					String url = service.save(new ByteBufInputStream(msg), toArgument(head));
					result.put("url", url);
				} else if ("download".equals(action)) {
					content = download(service, head.get("path"), result);
				} else {
					throw new IllegalArgumentException("Unsupported action:" + action);
				}
				// This is also reached for a download of a missing file, which then answers
				// success with the description "file is not exist." and no content.
				result.put("status", "success");
			} catch (Exception e) {
				logger.error("Netty file service error", e);
				// Any failure, including an unknown action, answers status error with the
				// exception message as the description.
				result.put("status", "error");
				result.put("description", e.getMessage());
			}
			// The write comes after both branches, so every frame that reaches channelRead0 is
			// answered once.
			write(ctx, version, result, content);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			logger.error("Netty file service error", cause);
			Map<String, String> result = new HashMap<>();
			result.put("status", "error");
			result.put("description", cause.getMessage());
			// Errors raised outside channelRead0, such as a frame the decoder refuses, are
			// answered in v1.0, and write then closes the connection.
			write(ctx, FileServiceVersion.VERSION1, result, new byte[0]);
		}

		/**
		 * The same keys that FileServiceAction.upload reads from its header.
		 */
		private Argument toArgument(Map<String, String> head) {
			Argument argument = new Argument();
			String url = head.get("url");
			// Stored urls begin with "/", so "tcp/t.txt" becomes "/tcp/t.txt"; a missing url stays
			// null.
			if (url != null && !url.startsWith("/")) {
				url = "/" + url;
			}
			argument.setUrl(url);
			argument.setFileName(head.get("fileName"));
			argument.setIsolation(head.get("isolation"));
			// isOverride defaults to true, and only the exact string "false" turns it off.
			argument.setIsOverride(!"false".equals(head.get("isOverride")));
			// Boolean.valueOf gives true only for "true" in any letter case, so a missing key
			// gives false.
			argument.setCreateNewFileWhenExists(Boolean.valueOf(head.get("createNewFileWhenExists")));
			// cacheId is read only when uploadCache is exactly "true".
			if ("true".equals(head.get("uploadCache"))) {
				argument.setIsUploadCache(true);
				argument.setCacheId(head.get("cacheId"));
			}
			return argument;
		}

		/**
		 * Builds a one-argument context with no servlet request, asks the service for the file at
		 * path, and loads the whole first file into memory.
		 */
		private byte[] download(WebFileService service, String path, Map<String, String> result) throws Exception {
			Argument argument = new Argument();
			argument.setPath(path);
			RequestContext context = new RequestContext(null);
			context.setArguments(Arrays.asList(argument));
			List<FileInfo> fileInfos = service.download(context);
			// An empty list is not an error: the caller still reports success, with this
			// description and empty content.
			if (fileInfos.isEmpty()) {
				result.put("description", "file is not exist.");
				return new byte[0];
			}
			// Only the first FileInfo is read, and its stream is closed after the copy.
			try (InputStream in = fileInfos.get(0).getInputStream()) {
				return ByteStreams.toByteArray(in);
			}
		}

		private void write(ChannelHandlerContext ctx, FileServiceVersion version, Map<String, String> result,
				byte[] content) {
			// The answer head uses the request's format: comma-joined k=v pairs for v0.0, JSON
			// otherwise.
			String headString = version == FileServiceVersion.VERSION0 ? ResolveUtils.resolveOld(result)
					: ResolveUtils.resolveJson(result);
			byte[] head = headString.getBytes(StandardCharsets.UTF_8);
			// The 8 bytes hold the 4 version characters and the int head length;
			// LengthFieldPrepender adds the outer length prefix.
			ByteBuf response = ctx.alloc().buffer(8 + head.length + content.length);
			response.writeCharSequence(version.toString(), StandardCharsets.US_ASCII);
			response.writeInt(head.length).writeBytes(head).writeBytes(content);
			// The CLOSE listener ends the connection once the answer is flushed, so each
			// connection serves exactly one request.
			ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
