package cn.alvonia.ccm.smserver.msg;

import cn.alvonia.ccm.smserver.entitys.Point;

public class MsgHighTemplate {
	
	private static String UPGRADE = "upgrade";
	private static int MINLEN = 76;
	//char[] 数组初始元素，值为 \u0000
	private char[] msg = new char[MINLEN];
	private int flag = 0;
	
	public MsgHighTemplate() {
		for(int i=0;i<MINLEN;i++) {
			msg[i] = '0';
		}
	}
	
	public MsgHighTemplate addStatus(int status) {
		flag |= 1<<0;
		String s = String.format("%02x", status);
		msg[4] = s.charAt(s.length()-2);
		msg[5] = s.charAt(s.length()-1);
		return this;
	}
	
	public MsgHighTemplate addFrePic(int frePic) {
		flag |= 1<<1;
		String s = String.format("%02x", frePic&0xFF);
		msg[6] = s.charAt(s.length()-2);
		msg[7] = s.charAt(s.length()-1);
		s = String.format("%02x", frePic>>8);
		msg[8] = s.charAt(s.length()-2);
		msg[9] = s.charAt(s.length()-1);
		return this;
	}
	
	public MsgHighTemplate addFreRes(int freRes) {
		flag |= 1<<2;
		String s = String.format("%02x", freRes&0xFF);
		msg[68] = s.charAt(s.length()-2);
		msg[69] = s.charAt(s.length()-1);
		s = String.format("%02x", freRes>>8);
		msg[70] = s.charAt(s.length()-2);
		msg[71] = s.charAt(s.length()-1);
		return this;
	}
	
	public MsgHighTemplate addLight(int light) {
		flag |= 1<<3;
		String s = String.format("%02x", light);
		msg[10] = s.charAt(s.length()-2);
		msg[11] = s.charAt(s.length()-1);
		return this;
	}
	
	public MsgHighTemplate addLinePosition(Point[] points) {
		if(points.length==6) {
			flag |= 1<<4;
		}else {
			return this;
		}
		String x = "", y = "";
		//每个点包含 X,Y（各4个字符），共48个字符
		for(int i=0;i<6;i++) {
			x = String.format("%04x", points[i].getX());
			msg[12+i*8] = x.charAt(x.length()-4);
			msg[13+i*8] = x.charAt(x.length()-3);
			msg[14+i*8] = x.charAt(x.length()-2);
			msg[15+i*8] = x.charAt(x.length()-1);
			y = String.format("%04x", points[i].getY());
			msg[16+i*8] = y.charAt(y.length()-4);
			msg[17+i*8] = y.charAt(y.length()-3);
			msg[18+i*8] = y.charAt(y.length()-2);
			msg[19+i*8] = y.charAt(y.length()-1);
		}
		return this;
	}
	
	public MsgHighTemplate addU2p(int u2p) {
		flag |= 1<<5;
		String s = String.format("%04x", u2p);
		msg[60] = s.charAt(s.length()-4);
		msg[61] = s.charAt(s.length()-3);
		msg[62] = s.charAt(s.length()-2);
		msg[63] = s.charAt(s.length()-1);
		return this;
	}
	
	public MsgHighTemplate addAlgParam(int threshold, int avgnum) {
		flag |= 1<<6;
		String s = String.format("%02x", threshold);
		msg[64] = s.charAt(s.length()-2);
		msg[65] = s.charAt(s.length()-1);
		s = String.format("%02x", avgnum);
		msg[66] = s.charAt(s.length()-2);
		msg[67] = s.charAt(s.length()-1);
		return this;
	}
	
	public String generateMsg() {
		msg[0] = 'A';
		msg[1] = 'A';
		String s = String.format("%02x", flag);
		msg[2] = s.charAt(s.length()-2);
		msg[3] = s.charAt(s.length()-1);
		return new String(msg);
	}
	
	public String generateUpgradeMsg() {
		return UPGRADE;
	}
	
	public String generateServerAddress(String host, Integer port) {
		return String.format("IP%s:%d", host, port);
	}
	
	public static void main(String[] args) {
		String s = new MsgHighTemplate().addFrePic(7200).addFreRes(360000).addU2p(1000).generateMsg();
		System.out.println(s.length());
	}
}
