/*
 * Runs the Netty TCP server that devices connect to: the boss group accepts sockets and the worker
 * group runs their I/O. Each accepted connection gets its own pipeline, an idle-state handler
 * followed by a new device handler, and every handler shares the one DataService. Call bind once;
 * Spring calls shutdown on close.
 */
package cn.alvonia.ccm.smserver;

import cn.alvonia.ccm.smserver.handler.BootNettyChannelInboundHandlerAdapter;
import cn.alvonia.ccm.smserver.service.DataService;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 设备连接的 Netty TCP 服务
 *
 */
@Component
public class BootNettyServer {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Both groups are created with the object, so they already exist when bind runs and are the
	 * same ones shutdown stops.
	 */
	private EventLoopGroup bossGroup = new NioEventLoopGroup();
	private EventLoopGroup workerGroup = new NioEventLoopGroup();

	private DataService dataService;

	@Value("${netty.read-timeout}")
	private int readTimeout;

	public BootNettyServer(DataService dataService) {
		this.dataService = dataService;
	}

	public void bind(int port) throws InterruptedException {
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// 读超时后 userEventTriggered 断开连接；每个连接一个 handler，保存该连接的状态
						ch.pipeline().addLast(new IdleStateHandler(readTimeout, 0, 0, TimeUnit.SECONDS));
						ch.pipeline().addLast(new BootNettyChannelInboundHandlerAdapter(dataService));
					}
				});
		// sync blocks until the port is bound and rethrows a bind failure, but it does not wait
		// for the server channel to close, so bind returns while serving goes on.
		bootstrap.bind(port).sync();
		logger.info("netty server listening on port {}", port);
	}

	@PreDestroy
	public void shutdown() {
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
	}
}
