package com.syrovex.servutils.commtool.ldutils;

/**
 * 下载回调接口
 */
public class LoadCBfun {
	/*
	 * Status Step参数
	 */
	/**
	 * 发送阶段，用于统一DownloadResponse和DownloadFailure接口的Step参数
	 */
	public static final String ST_STORES = "ST_STORES";
	/**
	 * 接收阶段，用于统一DownloadResponse和DownloadFailure接口的Step参数
	 */
	public static final String ST_STOREE = "ST_STOREE";
	/**
	 * 请求阶段，用于统一DownloadResponse和DownloadFailure接口的Step参数
	 */
	public static final String ST_REPLY = "ST_REPLY";
    /**
	 * 任务请求成功回调
     * @param LoadinfoPt 载入/载出任务的详细信息
     * @param Step 发生请求失败/成功的阶段，
     * 阶段可参见静态常量 {@link #ST_REPLY} {@link #ST_STORES} {@link #ST_STOREE}
     * @param Status 请求成功生成的状态编码
     * @param RetCont 请求成功后得到的结果
     */
    public void DownloadResponse(LoadList.LoadInfo LoadinfoPt,String Step,String Status,String RetCont)
    {
    }
	/**
	 * 任务请求失败回调
	 * @param LoadinfoPt 载入/载出任务的详细信息
	 * @param Step 发生请求失败/成功的阶段，
	 * 阶段可参见静态常量 {@link #ST_REPLY} {@link #ST_STORES} {@link #ST_STOREE}
	 * @param Status 请求生成的状态编码
	 * @param ErrInfo 请求失败后文本描述
	 */
	public void DownloadFailure(LoadList.LoadInfo LoadinfoPt,String Step,String Status,String ErrInfo)
    {    	
    }
	/**
	 * 载入任务完成状态改变回调
	 * @param LoadinfoPt 载入/载出任务的详细信息
	 * @param IsSuccess 任务完成状态改变为完成
	 * @param FinishLen 文件已下载的长度(字节数) 
	 * @param Totalen 文件总长度(字节数)
	 */
    public void DownloadUpdate(LoadList.LoadInfo LoadinfoPt,boolean IsSuccess,long FinishLen,long Totalen)
    {
    }
    
    
    /**
     * 任务请求成功回调
     * @param LoadinfoPt 载入/载出任务的详细信息
     * @param Status 请求成功生成的状态编码
     * @param RetCont 请求成功后得到的结果
     */
    public void UploadResponse(LoadList.LoadInfo LoadinfoPt,String Status,String RetCont)
    {
    }
    /**
     * 任务请求失败回调
     * @param LoadinfoPt 载入/载出任务的详细信息
     * @param Status 请求生成的状态编码
     * @param ErrInfo 请求失败后文本描述
     */
    public void UploadFailure(LoadList.LoadInfo LoadinfoPt,String Status,String ErrInfo)
    {    	
    }
    /**
     * 载出任务完成状态改变回调
     * @param LoadinfoPt 载入/载出任务的详细信息
     * @param IsSuccess 任务完成状态改变为完成
     * @param FinishLen 文件已上传的长度(字节数) 
     * @param Totalen 文件总长度(字节数)
     */
    public void UploadUpdate(LoadList.LoadInfo LoadinfoPt,boolean IsSuccess,long FinishLen,long Totalen)
    {
    }


}
