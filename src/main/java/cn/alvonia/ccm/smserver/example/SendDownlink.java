/*
 * Command-line tool that builds one downlink message for a device serial and stores it in Redis,
 * with Redis settings taken from system properties.
 */
package cn.alvonia.ccm.smserver.example;

import cn.alvonia.ccm.smserver.msg.MsgHighTemplate;
import cn.alvonia.ccm.smserver.msg.MsgTemplate;
import cn.alvonia.ccm.smserver.msg.RedisMsgHelp;

/**
 * 示例：另一个程序为设备推送下行指令
 * 
 * 用法: SendDownlink sn upgrade | ip host port | params status u2p | high frePic freRes
 * Redis 地址取自 -Dredis.host / -Dredis.port，默认与 application.properties 相同
 */
public class SendDownlink {

	public static void main(String[] args) {
		// Boolean.getBoolean is true only when redis.cluster equals "true", ignoring case;
		// otherwise a standalone connection is used.
		RedisMsgHelp.setConfig(Integer.getInteger("redis.port", 6379), System.getProperty("redis.password", ""),
				System.getProperty("redis.host", "localhost"), Boolean.getBoolean("redis.cluster"));
		String msg;
		switch (args[1]) {
		case "upgrade":
			msg = new MsgTemplate().generateUpgradeMsg();
			break;
		case "ip":
			msg = new MsgTemplate().generateServerAddress(args[2], Integer.valueOf(args[3]));
			break;
		case "params":
			msg = new MsgTemplate().addStatus(Integer.parseInt(args[2])).addU2p(Integer.parseInt(args[3])).generateMsg();
			break;
		// Any command other than upgrade, ip or params, such as high, builds a high-frequency
		// message from the next two numbers.
		default:
			msg = new MsgHighTemplate().addFrePic(Integer.parseInt(args[2])).addFreRes(Integer.parseInt(args[3]))
					.generateMsg();
			break;
		}
		System.out.println(msg);
		// Prints whether sendMsg accepted and stored the message.
		System.out.println(RedisMsgHelp.sendMsg(args[0], msg));
	}
}
