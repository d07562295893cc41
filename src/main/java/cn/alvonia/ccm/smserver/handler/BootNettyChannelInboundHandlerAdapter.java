/*
 * Serves one TCP connection from a sensor device as a state machine keyed on the model field. The
 * first message picks a firmware-upgrade exchange or a hex-encoded sensor record. Later text
 * messages either repeat records or announce a picture upload, and in picture mode raw bytes are
 * buffered until the declared size arrives. Records are parsed into SensorData by one of two
 * fixed-offset layouts, chosen by whether the first byte is 0x13. All session state lives in
 * instance fields, and when the channel closes after a complete picture, the last validated record
 * and the picture go to DataService together.
 */
package cn.alvonia.ccm.smserver.handler;

import cn.alvonia.ccm.smserver.entitys.DataModel;
import cn.alvonia.ccm.smserver.entitys.SensorData;
import cn.alvonia.ccm.smserver.service.DataService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;

public class BootNettyChannelInboundHandlerAdapter extends ChannelInboundHandlerAdapter {

	/**
	 * Second-resolution server time appended to OK+TIME replies; FMT2 adds two fraction-of-second
	 * digits for per-sample timestamps in high-frequency records.
	 */
	private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
	private static final DateTimeFormatter FMT2 = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmssSS");

	private DataService dataService;

	private Logger logger = LoggerFactory.getLogger(getClass());

	private static final String START = "START\r\n";
	private static final String FINISH = "FINISH\r\n";
	private static final String DATAOK = "DATAOK\r\n";
	private static final String CONNECTOK = "CONNECTOK\r\n";

	/**
	 * Matched against the whole message, so "START" must be followed only by decimal digits, which
	 * give the picture's total byte count.
	 */
	private static final String STARTPIC = "START\\d+";
	private static final String UPGRADE_REQUEST = "OTA_REQUEST[0-9a-fA-F]+";
	private static final String REFUSE = "REFUSE\r\n";
	/**
	 * At least 81 hex characters because parseData reads fixed fields up to index 81; the high
	 * layout needs 91 because its sample list starts at index 91.
	 */
	private static final String NORMAL_REG = "[0-9a-fA-F]{81,}";
	private static final String NORMAL_HIGH_REG = "[0-9a-fA-F]{91,}";

	/**
	 * Picture byte count per acknowledged chunk; the device's first record can override it in
	 * units of 1 KiB.
	 */
	private int pkgLenPic = 1024 * 8;// 默认8K
	private static final int PKG_LEN_UPGRADE = 1024 * 1;// 默认1k

	/**
	 * Every connection starts in FIRST, and the handlers move it to NORMAL, UPGRADE or PICTURE.
	 */
	private DataModel model = DataModel.FIRST;

	private int curLen = 0;
	/**
	 * Stays 0 until a START message arrives, which channelInactive uses to tell whether a picture
	 * was announced at all.
	 */
	private int total = 0;
	private ByteArrayOutputStream saveBytes = new ByteArrayOutputStream();
	/**
	 * Last record that matched the hex pattern; it is paired with the picture bytes when the
	 * channel closes.
	 */
	private String normalData = "";

	private int upgradeTotal = 0;
	private byte[] upgradeData;
	private int currentStart = 0;

	/**
	 * Declared picture size minus bytes received: positive means short, negative means overrun,
	 * and both are only logged on close or timeout.
	 */
	private int dataRemain = 0;

	/**
	 * Set once from the first message and used for every later record and for the final store.
	 */
	private boolean isHighFlag = false;

	private String currentSn="";

	public BootNettyChannelInboundHandlerAdapter(DataService dataService) {
		this.dataService = dataService;
	}

	/**
	 * 检查是否允许的 sn
	 * 
	 * @param sn
	 * @return
	 */
	public boolean check_allow_sn(String sn) {

		return dataService.check_allow_sn(sn);
	}

	/**
	 * 获取升级程序内容
	 * 
	 * @param sn
	 * @return
	 */
	public byte[] get_upgrade_data(String sn) {
		return dataService.get_upgrade_data(sn);
	}

	/**
	 * 校验数据包内容
	 * 
	 * @param data
	 * @return
	 */
	public boolean check_normal_data(String data) {
		// String.matches needs the entire string to be hex, so a record with trailing CR/LF or
		// other characters is rejected.
		if (!data.matches(NORMAL_REG)) {
			return false;
		}
		normalData = data;
		// The serial number is the 15 characters at offsets 6 to 20, the same slice both parsers
		// use.
		return check_allow_sn(data.substring(6, 21));
	}

	/**
	 * 校验高频数据包内容
	 * 
	 * @param data
	 * @return
	 */
	public boolean check_normal_data_high(String data) {
		if (!data.matches(NORMAL_HIGH_REG)) {
			return false;
		}
		normalData = data;
		return check_allow_sn(data.substring(6, 21));
	}

	/**
	 * 获取下行指令
	 * 
	 * @return
	 */
	public String get_downlink_sn(String sn) {
		return dataService.take_downlink_sn(sn);
	}

	/**
	 * 处理高频数据
	 * 
	 * @param data
	 */
	@Async
	public void handle_res_data(String data) {
		SensorData sensorData = parseDataHigh(data);
		dataService.handle_res_data(sensorData);
	}

	/**
	 * 把数据解析成数据包
	 * 
	 * @param dataStr
	 * @return
	 */
	private SensorData parseData(String dataStr) {
		SensorData data = new SensorData();
		// Fields are fixed-width hex at fixed offsets, two characters per byte.
		data.setType(Integer.parseInt(dataStr.substring(0, 2), 16));
		data.sethVersion(Integer.parseInt(dataStr.substring(2, 4), 16));
		data.setsVersion(Integer.parseInt(dataStr.substring(4, 6), 16));

		data.setSn(dataStr.substring(6, 21));
		data.setCcid(dataStr.substring(21, 41));

		// Temperature is the raw byte minus 55, e.g. "4B" gives 75 - 55 = 20; voltage is four hex
		// digits times 10, e.g. "0172" gives 3700.
		data.setTemperature(Integer.parseInt(dataStr.substring(41, 43), 16) - 55);
		data.setHumidity(Integer.parseInt(dataStr.substring(43, 45), 16));
		data.setVoltage(Integer.parseInt(dataStr.substring(45, 49), 16) * 10);

		Integer[] ws = new Integer[3];
		ws[0] = Integer.parseInt(dataStr.substring(49, 53), 16);
		ws[1] = Integer.parseInt(dataStr.substring(53, 57), 16);
		ws[2] = Integer.parseInt(dataStr.substring(57, 61), 16);
		// If any of the three widths is 0xFFFF, all three are stored as null.
		if (ws[0] == 0xFFFF || ws[1] == 0xFFFF || ws[2] == 0xFFFF) {
			ws[0] = null;
			ws[1] = null;
			ws[2] = null;
		}
		data.setResWidth(ws);

		data.setU2p(Integer.parseInt(dataStr.substring(61, 65), 16));
		if (data.getU2p() == 0xFFFF) {
			data.setU2p(null);
		}

		data.setFlag(Integer.parseInt(dataStr.substring(65, 67), 16));
		data.setStatus(Integer.parseInt(dataStr.substring(67, 69), 16));
		data.setFreInfo(Integer.parseInt(dataStr.substring(69, 71), 16));
		data.setFrePicCoef(Integer.parseInt(dataStr.substring(71, 73), 16));
		data.setLight(Integer.parseInt(dataStr.substring(73, 75), 16));
		data.setRsrp(Integer.parseInt(dataStr.substring(75, 77), 16));
		data.setSnr(Integer.parseInt(dataStr.substring(77, 79), 16));
		data.setErrorCode(dataStr.substring(79, 81));

		// Characters beyond 81 are kept as the reserve string; on the first record,
		// handleNormalModel also reads 81 to 82 as the picture chunk size.
		if (dataStr.length() > 81) {
			data.setReserve(dataStr.substring(81));
		}
		return data;
	}

	/**
	 * 把数据解析成数据包
	 * 
	 * @param data
	 * @return
	 */
	public SensorData parseDataHigh(String data) {
		// Multi-byte counts here are little-endian, so the two bytes are swapped before parsing,
		// e.g. "0A00" becomes "000A" = 10 samples.
		Integer resCnt = Integer.parseInt(data.substring(89, 91)+data.substring(87, 89), 16);
		
		Integer type = Integer.parseInt(data.substring(0, 2), 16);
		Integer hVersion = Integer.parseInt(data.substring(2, 4), 16);
		Integer sVersion = Integer.parseInt(data.substring(4, 6), 16);
		String sn = data.substring(6, 21);
		String ccid = data.substring(21, 41);

		Integer te = 0;
		Integer hu = 0;
		Integer el = 0;
		String flag = "";
		Integer status = 0;
		Integer freRes = 0;
		Integer frePic = 0;
		Integer light = 0;
		Integer rsrp = 0;
		Integer snr = 0;

		Integer resSecs = 0;
		String resData = "";

		te = Integer.parseInt(data.substring(41, 43), 16) - 55;
		hu = Integer.parseInt(data.substring(43, 45), 16);
		el = Integer.parseInt(data.substring(45, 49), 16) * 10;
		// From offset 49 this layout diverges from parseData: the flag comes right after the
		// voltage, and offsets 61 to 64, 73 to 74 and 79 to 82 are not read here.
		flag = data.substring(49, 51);
		
		status = Integer.parseInt(data.substring(51, 53), 16);
		frePic = Integer.parseInt(data.substring(55, 57)+data.substring(53, 55), 16);
		freRes = Integer.parseInt(data.substring(59, 61)+data.substring(57, 59), 16);
		light = Integer.parseInt(data.substring(65, 67), 16);
		rsrp = Integer.parseInt(data.substring(67, 69), 16);
		snr = Integer.parseInt(data.substring(69, 71), 16);

		String errCode = data.substring(71, 73);

		Integer u2p = Integer.parseInt(data.substring(75, 79), 16);

		resSecs = Integer.parseInt(data.substring(85, 87)+data.substring(83, 85), 16);
		resData = data.substring(91);

		SensorData sensorData = new SensorData();
		sensorData.setType(type);
		sensorData.sethVersion(hVersion);
		sensorData.setsVersion(sVersion);
		sensorData.setSn(sn);
		sensorData.setCcid(ccid);

		sensorData.setTemperature(te);
		sensorData.setHumidity(hu);
		sensorData.setVoltage(el);
		// A flag that is not valid hex leaves the flag unset instead of aborting the whole parse.
		try {
			sensorData.setFlag(Integer.parseInt(flag, 16));

		} catch (Exception e) {
		}

		sensorData.setStatus(status);
		sensorData.setFrePic(frePic);
		sensorData.setFreRes(freRes);
		sensorData.setLight(light);
		sensorData.setRsrp(rsrp);
		sensorData.setSnr(snr);
		// u2p stays unset when it holds 0xFFFF.
		if (u2p != 0xFFFF) {
			sensorData.setU2p(u2p);
		}
		sensorData.setErrorCode(errCode);

		ArrayList<String> list = new ArrayList<>();
		// Nanoseconds between samples, spreading resSecs over resCnt samples: 2 s and 4 samples
		// give 2 * 1000 * 1000000 / 4 = 500,000,000 ns.
		Long step = resCnt == 0 ? 0L : resSecs * 1000 * 1000000L / resCnt;
		LocalDateTime now = LocalDateTime.now();
		// Each sample is 12 hex characters, three 4-digit widths; the loop stops early if resData
		// holds fewer than resCnt samples.
		for (int i = 0; i < resCnt && resData.length() >= i * 12 + 12; i++) {
			String ws1 = resData.substring(i * 12, i * 12 + 4);
			String ws2 = resData.substring(i * 12 + 4, i * 12 + 8);
			String ws3 = resData.substring(i * 12 + 8, i * 12 + 12);

			// Sample i is stamped (resCnt - i) steps before now, so with the numbers above sample
			// 0 is 2 s back and sample 3 is 0.5 s back.
			String uptime = now.minusNanos(step * (resCnt - i)).format(FMT2);
			Integer w1 = Integer.parseInt(ws1 , 16);
			Integer w2 = Integer.parseInt(ws2 , 16);
			Integer w3 = Integer.parseInt(ws3, 16);

			// Each entry is "time,w1,w2,w3" with the widths in decimal.
			list.add(new StringBuilder(uptime).append(",").append(w1).append(",").append(w2).append(",").append(w3)
					.toString());
		}
		sensorData.setResList(list);
		return sensorData;
	}

	/**
	 * 适用于所有数据包,处理下行指令
	 * 
	 * @param sensorDataStr
	 * @param picData
	 */
	private void handle_all_data(String sensorDataStr, byte[] picData) {
		// An empty normalData means no record passed validation on this connection, so nothing is
		// stored.
		if (StringUtil.isNullOrEmpty(sensorDataStr)) {
			return;
		}

		// The layout follows the flag from the connection's first message, not the stored record's
		// own type byte.
		if (isHighFlag) { // 高频

			SensorData sensorData = parseDataHigh(sensorDataStr);
			sensorData.setPicData(picData);
			sensorData.setPicSize(picData.length);
			sensorData.setUptime(LocalDateTime.now());
			dataService.handle_all_data(sensorData);
		} else {
			SensorData sensorData = parseData(sensorDataStr);
			sensorData.setPicData(picData);
			sensorData.setPicSize(picData.length);
			sensorData.setUptime(LocalDateTime.now());
			dataService.handle_all_data(sensorData);
		}
	}

	public void handleStartUpgrade(ChannelHandlerContext ctx, String sn) {
		if (!check_allow_sn(sn)) {
			// A refusal still leaves the connection open in NORMAL, so later messages are checked
			// as sensor records.
			model = DataModel.NORMAL;
			ctx.writeAndFlush(Unpooled.copiedBuffer(REFUSE.getBytes()));
			return;
		}
		upgradeData = get_upgrade_data(sn);
		if (upgradeData == null || upgradeData.length == 0) {
			model = DataModel.NORMAL;
			ctx.writeAndFlush(Unpooled.copiedBuffer(REFUSE.getBytes()));
			return;
		}
		model = DataModel.UPGRADE;
		upgradeTotal = upgradeData.length;

		// The reply is "OTA_PAR:" plus the image length as 8 hex digits and the checksum as 2,
		// e.g. 1500 bytes gives "000005dc".
		int verifyNum = sumByArray(upgradeData);
		ctx.writeAndFlush(
				Unpooled.copiedBuffer(String.format("OTA_PAR:%08x%02x%s", upgradeTotal, verifyNum, "\r\n").getBytes()));
	}

	public void handleNormalModel(ChannelHandlerContext ctx, String data, boolean isFirst) {
		if (!check_normal_data(data)) {
			ctx.close();
			logger.warn("数据不合法:{}", data.substring(0, data.length() > 100 ? 100 : data.length()));
			return;
		}
		model = DataModel.NORMAL;
		if (isFirst) {
			// Characters 81 to 82 give the chunk size in KiB, e.g. "10" gives 16384 bytes; "00" or
			// non-hex keeps the current size.
			if (data.length() >= 83) { // 读取图片分包大小
				String pkgStr = data.substring(81, 83);
				if (pkgStr.matches("[0-9a-fA-F]{2}")) {
					int pkg = Integer.parseInt(pkgStr, 16);
					if (pkg != 0) {
						pkgLenPic = pkg * 1024;
					}
				}
			}
			// A pending downlink command replaces the time reply, and it is only looked up for the
			// first record.
			String downlink = get_downlink_sn(data.substring(6, 21));
			if (!StringUtil.isNullOrEmpty(downlink)) {
				ctx.writeAndFlush(Unpooled.copiedBuffer(String.format("OK+%s%s", downlink, "\r\n").getBytes()));
				return;
			}
		}
		ctx.writeAndFlush(Unpooled.copiedBuffer(String.format("OK+TIME%s%s", FMT.format(LocalDateTime.now()), "\r\n")
				.getBytes()));
	}

	@Async
	public void handleNormalModelHigh(ChannelHandlerContext ctx, String data, boolean isFirst) {
		if (!check_normal_data_high(data)) {
			ctx.close();
			logger.warn("数据不合法:{}", data.substring(0, data.length() > 100 ? 100 : data.length()));
			return;
		}
		model = DataModel.NORMAL;
		if (isFirst) {

			// No length check is needed here because check_normal_data_high has already required
			// at least 91 characters.
			String pkgStr = data.substring(73, 75);
			if (pkgStr.matches("[0-9a-fA-F]{2}")) {
				int pkg = Integer.parseInt(pkgStr, 16);
				if (pkg != 0) {
					pkgLenPic = pkg * 1024;
				}
			}
			
			// Looks up the serial captured from the first message rather than this record's own
			// serial.
			String downlink = get_downlink_sn(currentSn);
			if (!StringUtil.isNullOrEmpty(downlink)) {
				ctx.writeAndFlush(Unpooled.copiedBuffer(String.format("OK+%s%s", downlink, "\r\n").getBytes()));
				return;
			}
		}
		ctx.writeAndFlush(Unpooled.copiedBuffer(String.format("OK+TIME%s%s", FMT.format(LocalDateTime.now()), "\r\n")
				.getBytes()));

		// Sample data is forwarded for every accepted high-frequency record, after the reply has
		// been written.
		handle_res_data(data);
	}

	public void handleUpgradeModel(ChannelHandlerContext ctx, String data) {
		// Commands are compared as exact strings, so they must arrive without CR/LF. READY sends
		// the first chunk, each OK sends the next, and the OK after the last chunk gets FINISH,
		// e.g. 2500 bytes go out as 1024, 1024 and 452.
		switch (data) {
		case "OK":
			if (currentStart < upgradeTotal) {
				byte[] chunk = new byte[Math.min(PKG_LEN_UPGRADE, (upgradeTotal - currentStart))];
				System.arraycopy(upgradeData, currentStart, chunk, 0, chunk.length);
				// Each chunk is preceded by its length as 8 hex digits, written as a separate
				// buffer.
				ctx.writeAndFlush(Unpooled.copiedBuffer(String.format("%08x", chunk.length).getBytes()));
				ctx.writeAndFlush(Unpooled.copiedBuffer(chunk));
				currentStart += chunk.length;
				logger.info("传输升级数据{}K", currentStart / 1024);
			} else if (currentStart == upgradeTotal) {
				ctx.writeAndFlush(Unpooled.copiedBuffer(FINISH.getBytes()));
				logger.info("升级数据传输完毕");
			}
			break;
		case "FAIL":
		case "SUCCESS":
			ctx.close();
			break;
		case "READY":
			// READY always restarts from offset 0, so the device can begin the transfer again.
			currentStart = 0;
			byte[] firstChunk = new byte[Math.min(PKG_LEN_UPGRADE, upgradeTotal)];
			System.arraycopy(upgradeData, 0, firstChunk, 0, firstChunk.length);
			ctx.writeAndFlush(Unpooled.copiedBuffer(String.format("%08x", firstChunk.length).getBytes()));
			ctx.writeAndFlush(Unpooled.copiedBuffer(firstChunk));
			currentStart = firstChunk.length;
			logger.info("升级数据开始传输");
			break;
		default:
			ctx.close();
			break;
		}

	}

	public void handleStartPic(ChannelHandlerContext ctx, String data) {
		model = DataModel.PICTURE;
		// Digits after "START" are parsed as a decimal byte count, e.g. "START20480" gives 20480,
		// logged as 20K.
		total = Integer.parseInt(data.substring(5));
		saveBytes.reset(); // 按实际收到的数据增长，不按声明的大小预先分配
		curLen = 0;
		// Echoing START tells the device to begin sending raw bytes, which channelRead then no
		// longer decodes as text.
		ctx.writeAndFlush(Unpooled.copiedBuffer(START.getBytes()));
		logger.info("开始传输图片,大小:{}K", total / 1024);
	}

	public void handlePicModel(ChannelHandlerContext ctx, byte[] bytes) {
		if (saveBytes.size() != curLen) {
			logger.warn("图片数组长度设置失败");
			ctx.close();
		}
		// The count is updated before the checks, so the received bytes are compared against the
		// declared total.
		curLen += bytes.length;
		dataRemain = total - curLen;
		if (curLen < total) {// 图片未传送完毕
			saveBytes.writeBytes(bytes);
			// DATAOK is only sent when the running count lands exactly on a multiple of pkgLenPic,
			// e.g. at 8192 and 16384 of a 20480-byte picture; the final 4096 bytes get FINISH
			// instead.
			if (curLen % pkgLenPic == 0) {
				logger.info("第[{}]包,图片数据:{}k", (curLen / pkgLenPic), (curLen / 1024));
				ctx.writeAndFlush(Unpooled.copiedBuffer(DATAOK.getBytes()));
			}

		} else if (curLen == total) { // 正好
			saveBytes.writeBytes(bytes);
			ctx.writeAndFlush(Unpooled.copiedBuffer(FINISH.getBytes()));
			ctx.close();
			logger.info("图片接收完毕success");
		} else { // 数据长度超出
			// An overrun closes without buffering these bytes, so curLen no longer equals total
			// and channelInactive stores nothing.
			ctx.close();
		}

	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		ByteBuf buf = (ByteBuf) msg;
		// The bytes are copied out and the ByteBuf released here, because the message is consumed
		// and not passed further down the pipeline.
		byte[] bytes = new byte[buf.readableBytes()];
		buf.readBytes(bytes);
		buf.release(); // 释放 ByteBuf
		String data = "";
		// Picture bytes are binary and are left undecoded; data stays empty in that mode.
		if (model != DataModel.PICTURE) {
			data = new String(bytes, CharsetUtil.UTF_8);
		}
		switch (model) {
		case FIRST:
			if (Pattern.matches(UPGRADE_REQUEST, data)) {
				// The text after the 11-character "OTA_REQUEST" prefix is passed on as the serial
				// number.
				handleStartUpgrade(ctx, data.substring(11));
			} else if(data.length()<79){
				ctx.close();
				return;
			}else {
				isHighFlag = data.substring(0,2).equals("13"); //0x13是高频
				currentSn = data.substring(6, 21);
				if(isHighFlag) {
					handleNormalModelHigh(ctx, data, true);
				}else {
					handleNormalModel(ctx, data, true);
				}
			}
			break;
		case NORMAL:
			// In NORMAL the device may send another record or announce a picture with START
			// followed by its size.
			if (Pattern.matches(STARTPIC, data)) {
				handleStartPic(ctx, data);
			} else {
				if(isHighFlag) {
					handleNormalModelHigh(ctx, data, false);
				}else {
					handleNormalModel(ctx, data, false);
				}
			}
			break;
		case PICTURE:
			handlePicModel(ctx, bytes);
			break;
		case UPGRADE:
			handleUpgradeModel(ctx, data);
			break;
		default:
			ctx.close();
			break;
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws IOException {
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws IOException {
		// Any exception in the pipeline ends the connection after logging only the message.
		logger.warn("exceptionCaught:{}", cause.getMessage());
		ctx.close();
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		// 请求读取数据
		ctx.channel().read();
		InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
		String clientIp = insocket.getAddress().getHostAddress();
		logger.info("channelActive: {}", clientIp);

		// The device receives CONNECTOK before it sends anything.
		ctx.writeAndFlush(Unpooled.copiedBuffer(CONNECTOK.getBytes()));
		ctx.flush(); // 刷新至套接字
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if (dataRemain > 0) {
			logger.warn("{数据未接收完,断开:{}", dataRemain);
		} else if (dataRemain < 0) {
			logger.warn("{数据长度超出,断开:{}", dataRemain);
		}
		super.channelInactive(ctx);
		InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
		String clientIp = insocket.getAddress().getHostAddress();
		ctx.close();
		logger.info("channelInactive: {}", clientIp);

		// The record and picture are persisted only here, after close, and only when a START gave
		// a nonzero size and exactly that many bytes arrived.
		if (total != 0 && curLen == total) {
			handle_all_data(normalData, saveBytes.toByteArray());
		}
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// Any user event, such as an idle timeout, closes the connection; the messages report it
		// as a read timeout.
		if (dataRemain > 0) {
			logger.warn("{数据read超时,未接收完,断开:{}", dataRemain);
		} else if (dataRemain < 0) {
			logger.warn("{数据read超时,长度超出,断开:{}", dataRemain);
		}
		super.userEventTriggered(ctx, evt);
		InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
		String clientIp = insocket.getAddress().getHostAddress();

		ctx.close();

		logger.info("userEventTriggered: {}", clientIp);
	}

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		logger.info("channelRegistered");
	}

	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		logger.info("channelUnregistered");
	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		logger.info("channelWritabilityChanged");
	}

	/**
	 * Sums the signed byte values, keeping the low 8 bits at each step, which gives the same
	 * result as masking once at the end. For example, 0xFF then 0x02: -1 & 0xff = 255, and 255 + 2
	 * = 257 & 0xff = 1.
	 */
	public static int sumByArray(byte[] array) {
		int sum = 0;
		for (int i = 0; i < array.length; i++) {
			sum += array[i];
			// 只保留低8位
			sum = sum & 0xff;
		}
		return sum;
	}

}
