package com.syrovex.servutils.commtool.ldutils;

import com.syrovex.servutils.commtool.encryptutils.ShaUtils;

import java.util.ArrayList;

/**
 * 下载列表
 */
public class LoadList {
	/**
	 * 上载任务
	 */
	public static final String UPLOAD = "UPLOAD";
	/**
	 * 下载任务
	 */
	public static final String DOWNLOAD = "DOWNLOAD";
	/**
	 * 是
	 */
	public static final String YES = "YES";
	/**
	 * 不是
	 */
	public static final String NO = "NO";
	/**
	 * 错误
	 */
	public static final String ERROR = "ERROR";

	private String Desc;//描述
	private String ContMd5;//内容校验码
	private ArrayList<LoadInfo> InfoList = null;//任务列表

	/**
	 * 初始化载入/载出任务列表
	 */
	public LoadList() {
		InfoList = new ArrayList<LoadInfo>();
	}
	/**
	 * 设置描述
	 * @param Desc 任务描述
	 */
	public void setDesc(String Desc) {
		this.Desc = Desc;
	}
	/**
	 * 设置内容校验码
	 * @param ContMd5 任务列表各任务XID、Url、VaildTim、TarFile、TarFileSign
	 *  LoadType、SupportBP、CurrPos、UnitLen、Finish拼接字符串后再MD5而得
	 */
	public void setContMd5(String ContMd5) {
		this.ContMd5 = ContMd5;
	}
	/**
	 * 设置任务列表集合
	 * @param InfoList 载入/载出任务集合
	 */
	public void setInfoList(ArrayList<LoadInfo> InfoList){
		// This stores the given list itself, so later edits made through the caller's reference
		// also change this list without refreshing ContMd5.
		this.InfoList = InfoList;
	}
	/**
	 * 取得描述
	 * @return 描述
	 */
	public String getDesc() {
		return Desc;
	}
	/**
	 * 取得内容校验码
	 * @return 内容校验码
	 */
	public String getContMd5() {
		return ContMd5;
	}
	/**
	 * 取得任务列表集合
	 * @return 任务列表集合
	 */
	public ArrayList<LoadInfo> getInfoList(){
		return InfoList;
	}

	/**
	 * Entries are hashed in list order, so reordering the same entries produces a different
	 * checksum.
	 */
	private String calucontmd5(){
		String value = "";
		for (int i = 0; i < InfoList.size(); i++) {
			LoadInfo oneInfo = InfoList.get(i);
			value += oneInfo.GetAllCont();
		}
		return ShaUtils.Encrypt(ShaUtils.MD5, value);
	}
	/**
	 * 检查内容校验码是否与当前任务列表内容一致
	 * @return IsEqual
	 */

	public boolean IsContRight(){
		String md5 = calucontmd5();
		// ContMd5 must already be set, by setContMd5 or EditedEnd, or this call throws
		// NullPointerException.
		if (this.ContMd5.equals(md5)) {
			return true;
		}
		return false;
	}
	/**
	 * 验证是否所有的载入/载出任务是否都已完成
	 * @return ErrIndex 全部完成则返回-1,未全部完成则返回第一个未完成任务的下标
	 */
	public int IsAllFinish(){
		// An empty list counts as all finished and returns -1.
		for (int i = 0; i < InfoList.size(); i++) {
			LoadInfo oneInfo = InfoList.get(i);
			if (!oneInfo.getFinish_B()) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * 后台修改完载入任务列表后,需要调用此方法来更新md5,
	 * 切记!!!!!! 切记!!!!!! 切记!!!!
	 */
	public void EditedEnd(){
		// Call this after any change to the list or to a hashed field of an entry; otherwise
		// IsContRight returns false against the stale checksum.
		this.ContMd5 = this.calucontmd5();
	}
	/**
	 * 通过XID获取LoadInfo对象
	 * @param XiD 载入/载出任务ID
	 * @return 任务对象
	 */
	public LoadInfo getLoadInfo(String XiD){
		if (XiD == null) {
			return null;
		}
		// When several entries share an XID, the first one in list order is returned; entries
		// whose XID is null never match.
		for (int i = 0; i < InfoList.size(); i++) {
			LoadInfo info = InfoList.get(i);
			if (XiD.equals(info.getXID())) {
				return info;
			}
		}
		return null;
	}
	/**
	 * 载入/载出任务详细信息
	 */
	public static class LoadInfo{
		private String XID;//内部任务ID
		private String Url;//任务URL
		private String VaildTime;//上传/下载有效时间
		private String TargetFile;//上传/下载目标文件存放位置
		private String TargetFileSign;//上传/下载目标文件校验码
		private String LoadType;//任务类型: {@value #DOWNLOAD} {@value #UPLOAD}
		private String SupportBP;//服务器支持断点: {@value #YES} {@value #NO}
		private String CurrPos;//文件当前位置
		private String UnitLength;//文件传输单元长度
		private String TotalLength;//文件总长度
		private String Finish;//完成:{@value #YES}或{@value #NO}

		/**
		 * 初始化载入/载出任务对象
		 */
		public LoadInfo(){
			XID = "";
			Url = "";
			TargetFile = "";
			TargetFileSign = "";
			VaildTime = "0";
			LoadType = LoadList.UPLOAD;//默认是上传
			SupportBP = LoadList.YES;
			CurrPos = "0";
			// 10 * 1024 = 10240 bytes per transfer unit.
			UnitLength = "10240";//默认为10*1024
			Finish = LoadList.NO;
			TotalLength = "0";
		}
		/**
		 * 通过LoadInfo拷贝创建对象
		 * @param info LoadInfo对象
		 */
		public LoadInfo(LoadInfo info){
			// Every field is an immutable String, so setters on the copy never affect the source
			// entry.
			XID = info.XID;
			Url = info.Url;
			VaildTime = info.VaildTime;
			TargetFile = info.TargetFile;
			TargetFileSign = info.TargetFileSign;
			LoadType = info.LoadType;
			SupportBP = info.SupportBP;
			CurrPos = info.CurrPos;
			UnitLength = info.UnitLength;
			TotalLength = info.TotalLength;
			Finish = info.Finish;
		}

		/**
		 * 设置上传/下载内部任务ID,此ID,后续对此任务上的操作都以此为参数
		 * @param XID ID（英文字符或数字）
		 */
		public void setXID(String XID) {
			this.XID = XID;
		}
		/**
		 * 设置上传/下载地址
		 * @param Url 文件传输地址
		 */
		public void setUrl(String Url) {
			this.Url = Url;
		}
		/**
		 * 设置有效时间
		 * @param VaildTime 文件传输有效时间
		 */
		public void setVaildTime(String VaildTime) {
			this.VaildTime = VaildTime;
		}
		/**
		 * 设置上传/下载目标文件存放位置
		 */
		public void setTargetFile(String TargetFile) {
			this.TargetFile = TargetFile;
		}
		/**
		 * 设置上传/下载目标文件校验码
		 */
		public void setTargetFileSign(String TargetFileSign) {
			this.TargetFileSign = TargetFileSign;
		}
		/**
		 * 设置上传/下载类型:{@value #DOWNLOAD} {@value #UPLOAD}
		 */
		public void setLoadType(String LoadType) {
			this.LoadType = LoadType;
		}
		/**
		 * 设置服务器支持断点:{@value #YES} {@value #NO}
		 */
		public void setSupportBP(String SupportBP) {
			this.SupportBP = SupportBP;
		}
		/**
		 * 设置文件当前位置
		 */
		public void setCurrPos(String CurrPos) {
			this.CurrPos = CurrPos;
		}
		/**
		 * 设置文件传输单元长度
		 */
		public void setUnitLength(String UnitLength) {
			this.UnitLength = UnitLength;
		}
		/**
		 * 设置文件传输总单元长度
		 */
		public void setTotalLength(String TotalLength) {
			this.TotalLength = TotalLength;
		}
		/**
		 * 设置文件传输完成状态:{@value #YES} {@value #NO}
		 */
		public void setFinish(String Finish) {
			this.Finish = Finish;
		}

		/**
		 * 获取上传/下载内部任务ID,此ID,后续对此任务上的操作都以此为参数
		 */
		public String getXID() {
			return XID;
		}
		/**
		 * 获取上传/下载地址
		 */
		public String getUrl() {
			return Url;
		}
		/**
		 * 获取上传/下载有效时间
		 */
		public String getVaildTime() {
			return VaildTime;
		}
		/**
		 * 获取长整型有效时间
		 * @return 8个字节的有效时间
		 */
		public long getVaildTime_L() {
			// Throws NumberFormatException when the stored text is empty or not a plain integer;
			// the same holds for the other numeric getters.
			return Long.parseLong(VaildTime);
		}
		/**
		 * 获取上传/下载目标文件存放位置
		 */
		public String getTargetFile() {
			return TargetFile;
		}
		/**
		 * 获取上传/下载目标文件校验码
		 */
		public String getTargetFileSign() {
			return TargetFileSign;
		}
		/**
		 * 获取传输类型
		 */
		public String getLoadType() {
			return LoadType;
		}
		/**
		 * 获取整型传输类型
		 */
		public int getLoadType_I() {
			return Integer.parseInt(LoadType);
		}
		/**
		 * 获取是否为支持断点：
		 * @return {@value #YES} {@value #NO}
		 */
		public String getSupportBP() {
			return SupportBP;
		}
		/**
		 * 获取是否为支持断点
		 * @return IsSupport
		 */
		public boolean getSupportBP_B() {
			// Only the exact value YES means resume is supported.
			if (SupportBP.equals(LoadList.YES)) {
				return true;
			}
			return false;
		}
		/**
		 * 获取上传/下载当前位置
		 */
		public String getCurrPos() {
			return CurrPos;
		}
		/**
		 * 获取长整型当前位置
		 */
		public long getCurrPos_L() {
			return Long.parseLong(CurrPos);
		}
		/**
		 * 获取上传/下载文件传输单元长度
		 */
		public String getUnitLength() {
			return UnitLength;
		}
		/**
		 * 获取整型文件传输单元长度
		 */
		public int getUnitLength_I() {
			return Integer.parseInt(UnitLength);
		}
		/**
		 * 获取上传/下载文件传输总单元长度
		 */
		public String getTotalLength() {
			return TotalLength;
		}
		/**
		 * 获取上传/下载文件传输总单元长度
		 */
		public long getTotalLength_L() {
			return Long.parseLong(TotalLength);
		}
		/**
		 * 获取上传/下载文件完成状态
		 * @return {@value #YES} {@value #NO}
		 */
		public String getFinish() {
			return Finish;
		}
		/**
		 * 获取是否完成
		 * @return ISFinished
		 */
		public boolean getFinish_B() {
			// Only the exact value YES counts as finished; any other text, including lower case,
			// means not finished, and null throws.
			if (Finish.equals(LoadList.YES)) {
				return true;
			}
			return false;
		}
		/**
		 * 获取所有的载入任务详细内容
		 * @return 拼接后的内容
		 */
		public String GetAllCont(){
			// TotalLength is left out of this string, so changing only the total length never
			// alters the checksum. Every other field counts, in this fixed order, and the order
			// must match on both sides.
			String value = XID;
			value += Url;
			value += VaildTime;
			value += TargetFile;
			value += TargetFileSign;
			value += LoadType;
			value += SupportBP;
			value += CurrPos;
			value += UnitLength;
			value += Finish;
			return value;
		}
	}
}
