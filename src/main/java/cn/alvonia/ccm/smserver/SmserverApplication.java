/*
 * Starts Spring Boot and, once the context is ready, sets up the Redis connection for downlink
 * commands and then opens the device port.
 */
package cn.alvonia.ccm.smserver;

import cn.alvonia.ccm.smserver.msg.RedisMsgHelp;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SmserverApplication implements CommandLineRunner {

	@Value("${netty.port}")
	private int port;

	@Value("${redis.host}")
	private String redisHost;

	@Value("${redis.port}")
	private int redisPort;

	@Value("${redis.password}")
	private String redisPassword;

	@Value("${redis.cluster}")
	private boolean redisCluster;

	private BootNettyServer server;

	public SmserverApplication(BootNettyServer server) {
		this.server = server;
	}

	public static void main(String[] args) {
		SpringApplication.run(SmserverApplication.class, args);
	}

	@Override
	public void run(String... args) throws Exception {
		// 下行指令通过 RedisMsgHelp.getTemplate() 读取
		RedisMsgHelp.setConfig(redisPort, redisPassword, redisHost, redisCluster);
		// Redis is set up before the port opens so the first devices can already fetch pending
		// commands; until then take_downlink_sn finds no template and returns null.
		server.bind(port);
	}
}
