/*
 * Backs the device handler: checks allowed serials, takes pending downlink commands from Redis
 * once, saves pictures and text records under the data directory, and reads the upgrade image. The
 * directory is created before each write, so it need not exist at startup.
 */
package cn.alvonia.ccm.smserver.service;

import cn.alvonia.ccm.smserver.entitys.SensorData;
import cn.alvonia.ccm.smserver.msg.RedisMsgHelp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 设备数据服务：允许的 sn、下行指令、数据与图片保存、升级程序
 *
 */
@Service
public class DataService {

	/**
	 * Millisecond precision keeps picture names from one device apart unless two arrive in the
	 * same millisecond.
	 */
	private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmssSSS");

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Spring splits a comma-separated value into this set; matching is exact string equality.
	 */
	@Value("${dataservice.allow-sn}")
	private Set<String> allowSn;

	@Value("${dataservice.data-dir}")
	private String dataDir;

	@Value("${dataservice.upgrade-file}")
	private String upgradeFile;

	/**
	 * 检查是否允许的 sn
	 */
	public boolean check_allow_sn(String sn) {
		return allowSn.contains(sn);
	}

	/**
	 * 取出（读取并删除）RedisMsgHelp.sendMsg 为该 sn 推送的下行指令
	 */
	public String take_downlink_sn(String sn) {
		RedisTemplate<String, String> template = RedisMsgHelp.getTemplate();
		if (template == null) {
			return null;
		}
		// getAndDelete reads and removes the key in one step, so a command reaches only one
		// connection; null means nothing is pending.
		return template.opsForValue().getAndDelete(sn);
	}

	/**
	 * 保存图片，并把数据记录追加到该 sn 的记录文件
	 */
	public void handle_all_data(SensorData data) {
		try {
			Files.createDirectories(Paths.get(dataDir));
			Files.write(Paths.get(dataDir, data.getSn() + "_" + FMT.format(data.getUptime()) + ".jpg"),
					data.getPicData());
		} catch (IOException e) {
			logger.error("图片保存失败:{}", e.getMessage());
		}
		// The record is appended even when the picture could not be written.
		handle_res_data(data);
	}

	/**
	 * 把高频数据记录追加到该 sn 的记录文件
	 */
	public void handle_res_data(SensorData data) {
		try {
			Files.createDirectories(Paths.get(dataDir));
			Files.write(Paths.get(dataDir, data.getSn() + ".txt"), (data + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			logger.error("数据保存失败:{}", e.getMessage());
		}
	}

	/**
	 * 获取升级程序内容，没有升级文件时返回 null
	 */
	public byte[] get_upgrade_data(String sn) {
		try {
			// The whole file is read on every request; a missing or unreadable file yields null
			// instead of an exception.
			return Files.readAllBytes(Paths.get(upgradeFile));
		} catch (IOException e) {
			logger.warn("没有升级程序:{}", e.getMessage());
			return null;
		}
	}
}
