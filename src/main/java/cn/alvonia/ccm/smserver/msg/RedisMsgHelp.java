/*
 * Keeps one shared Redis connection and stores one pending text message per device, keyed by the
 * device's sn. setConfig must succeed before sendMsg does anything; until then, and after a failed
 * setConfig, sendMsg returns false. Upgrade and IP messages replace whatever is stored. A params
 * message is merged field by field into a params message already stored, so changes sent in
 * separate calls add up until the value is overwritten.
 */
package cn.alvonia.ccm.smserver.msg;

import io.netty.util.internal.StringUtil;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.serializer.StringRedisSerializer;

public class RedisMsgHelp {
	
	private static Logger logger = LoggerFactory.getLogger(RedisMsgHelp.class);
	private static String UPGRADE = "upgrade";
	/**
	 * matches() must cover the whole string, so this accepts "IP", a host of 1 to 253 letters,
	 * digits, dots or dashes, a colon and 1 to 5 digits.
	 */
	private static String REG_IP = "IP[0-9a-zA-Z\\.\\-]{1,253}:[0-9]{1,5}";
	/**
	 * Params messages are exactly 76 chars: "AA", a 2-digit hex flag byte, then 72 hex field
	 * chars.
	 */
	private static String REG_PARAMS = "AA[0-9a-fA-F]{74}";
	private static RedisTemplate<String, String> redisTemplate = null;
	
	public static RedisTemplate<String, String> getTemplate(){
		return redisTemplate;
	}
	
	/**
	 * In cluster mode only the one given node is passed as the cluster's node list.
	 */
	public static boolean setConfig(int port, String pwd, String hostName, boolean isClusterModel) {
		JedisConnectionFactory fac;
		if(isClusterModel) {
			//集群模式
			RedisClusterConfiguration rcc = new RedisClusterConfiguration();
			rcc.setPassword(pwd);
			List<RedisNode> nodes = Collections.singletonList(new RedisNode(hostName, port));
			rcc.setClusterNodes(nodes);
			fac = new JedisConnectionFactory(rcc);
		}else {
			//单机模式
			RedisStandaloneConfiguration rsc = new RedisStandaloneConfiguration();
			rsc.setPort(port);
			rsc.setPassword(pwd);
			rsc.setHostName(hostName);
			fac = new JedisConnectionFactory(rsc);
		}
		RedisTemplate<String, String> template = new RedisTemplate<>();
		try {
			fac.afterPropertiesSet();
			template.setConnectionFactory(fac);
			template.setDefaultSerializer(new StringRedisSerializer());
			template.afterPropertiesSet();
			// Runs a real Redis command so that a bad host, port or password throws here. The
			// catch then destroys the factory and leaves redisTemplate null.
			template.hasKey("test");
			// Published only after the check above passes.
			redisTemplate = template;
			return true;
		}catch (Exception e) {
			logger.error(e.getMessage());
			fac.destroy();
			redisTemplate = null;
			return false;
		}
	}
	
	/**
	 * 向设备（sn）推送文本消息
	 * @param sn
	 * @return
	 */
	public static boolean sendMsg(String sn, String msg) {
		if(redisTemplate == null || StringUtil.isNullOrEmpty(sn) || StringUtil.isNullOrEmpty(msg)) {
			return false;
		}
		try {
			ValueOperations<String, String> ops = redisTemplate.opsForValue();
			if(msg.equals(UPGRADE) || msg.matches(REG_IP)) {
				ops.set(sn, msg);
				return true;
			}else if(msg.matches(REG_PARAMS)) {
				String oldMsg = ops.get(sn);
				// A params message is merged into a stored params message. If nothing or an
				// upgrade/IP string is stored, it is written as it is.
				if(oldMsg != null && oldMsg.matches(REG_PARAMS)) {
					msg = mergeMsg(oldMsg, msg);
				}
				ops.set(sn, msg);
				return true;
			}else {
				//消息类型有误
				return false;
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			return false;
		}
	}
	
	/**
	 * 私有方法，用于合并新旧消息字符串
	 * @param last_msg 已有的redis推送字符串
	 * @param msg 即将向设备推送的新字符串
	 * @return 返回合并后的最终字符串
	 */
	private static String mergeMsg(String last_msg, String msg) {
		// Both strings matched REG_PARAMS, so every substring below is in range and parsing cannot
		// fail.
		int flag = Integer.parseInt(msg.substring(2, 4), 16);
		int last_flag = Integer.parseInt(last_msg.substring(2, 4), 16);
		StringBuilder sb = new StringBuilder();
		// For each flag bit 0 to 6, a set bit in the new message takes that field from the new
		// message and adds the bit to last_flag. Otherwise the stored field and its bit stay.
		// Example: stored flag 01 and new flag 20 give flag 21, status from the stored message and
		// U2P from the new one.
		if((flag&1<<0)==1<<0) {
			//设备状态有更改（1个字节），增加本字节
			last_flag |= 1<<0;
			sb.append(msg.substring(4,6));
		}else {
			sb.append(last_msg.substring(4,6));
		}
		if((flag&1<<1)==1<<1) {
			//默认抽帧策略（1个字节）有更改，增加本字节
			last_flag |= 1<<1;
			sb.append(msg.substring(6,8));
		}else {
			sb.append(last_msg.substring(6,8));
		}
		if((flag&1<<2)==1<<2) {
			//侧面抽帧系数（1个字节）有更改，增加本字节
			last_flag |= 1<<2;
			sb.append(msg.substring(8,10));
		}else {
			sb.append(last_msg.substring(8,10));
		}
		if((flag&1<<3)==1<<3) {
			//现场亮度（1个字节）有更改，增加本字节
			last_flag |= 1<<3;
			sb.append(msg.substring(10,12));
		}else {
			sb.append(last_msg.substring(10,12));
		}
		if((flag&1<<4)==1<<4) {
			//靶心线位置（24个字节）有更改，增加本字节
			last_flag |= 1<<4;
			sb.append(msg.substring(12,60));
		}else {
			sb.append(last_msg.substring(12,60));
		}
		if((flag&1<<5)==1<<5) {
			//U2P 预留字段（2个字节）有更改，增加本字节
			last_flag |= 1<<5;
			sb.append(msg.substring(60,64));
		}else {
			sb.append(last_msg.substring(60,64));
		}
		if((flag&1<<6)==1<<6) {
			//算法识别调参（2个字节）有更改，增加本字节
			last_flag |= 1<<6;
			sb.append(msg.substring(64,68));
		}else {
			sb.append(last_msg.substring(64,68));
		}
		//强制包含抽帧策略
		sb.append(msg.substring(68));
		// Chars 68 onward always come from the new message, whatever its flag. The flag is written
		// in uppercase hex, which REG_PARAMS accepts.
		return String.format("AA%02X%s", last_flag,sb);
	}
	
	
	
}
