package com.yx.flybox.model;

import android.text.TextUtils;

/**
 * File message; type holds the enum value text such as "Img".
 */
public class MessageSendFile extends MessageContent {
    /**
     * 发送的文件ID , 可通过3.12接口获取文件信息，如：下载地址，MD5，文件大小等；
     */
    public String sendId;
    /**
     * 文件类型
     * 1，文件		File
     * 2，录音		Audio
     * 3，视频I		Video
     * 4，图片     	Img
     */
    public String type;
    public enum FileType{

        /**
         * value must match the type text exactly, case included, for lookup to succeed.
         */
        Img("Img","图片"),Video("Video","视频"),Audio("Audio","声音"),File("File","文件");

        public final String value;
        public final String remark;
        FileType(String value, String remark) {
            this.value = value;
            this.remark = remark;
        }
    }

    public long uploaded;

    //获取枚举
    public FileType getFileType(){
        // Defaults to File so an unknown or null type still maps to a value.
        FileType result=FileType.File;

        for(FileType f:FileType.values()){

            // Compares against value, not the enum name; here both spell the same.
            if(TextUtils.equals(f.value,this.type)){
                result = f;break;
            }

        }
        return result;
    }

    /**
     * 文件信息
     */
    public File file;

    /**
     * Nested file details; shares the name File with the enum constant but is a separate class.
     */
    public static class File {
        /*
        {"hashCode":"rqrpy0kfaR1330dc41f82d7b79a7208149877b0c3d","name":"u_logo.png","time":"2017-12-13 20:48:33","size":393,"from":"1513133291422275578"}
        */
        public String id;
        public String name;
        public long size;
    }

    /*
    1563710721031600
    {
        "deptId": "",
            "from": "ff8080816f009100016f0114f2200053",
            "conId": "1567053441650651409",
            "size": 393,
            "name": "u_logo.png",
            "type": "Img",
            "to": "ff8080816f0010ff016f002cc00a0011",
            "msgId": "1563710721031600",
            "file": {
        "hashCode": "rqrpy0kfaR1330dc41f82d7b79a7208149877b0c3d",
                "name": "u_logo.png",
                "time": "2017-12-13 20:48:33",
                "size": 393,
                "from": "1513133291422275578"
    },
        "sendId": "1513168114434647219",
            "msgType": 1,
            "ext": "png"
    }
    */
    /*
    {
        "deptId": "",//文件夹ID//
            "from": "fe67f79b806889ca0180688be4ac0002",//发送人//
            "conId": "1542615597221589700",
//HasUrl//
            "size": 393,
//文件大小
            "name": "u_logo.png",
//文件名//
            "type": "Img",//文件类型//
            "to": "ff8080816f16528c016f16b9425c0002",//目标用户ID//
            "msgId": "1542615592627189",
            "file": {
            HasUrl
            "hashCode": "rqrpy0kfaR1330dc41f82d7b79a7208149877b0c3d",//文件MD5//
                "name": "u_logo.png",//文件名//
                "time": "2017-12-13 20:48:33",//文件上传时间//
                "size": 393,//文件大小// "from": "1513133291422275578"
        },
        "sendId": "1513141914083114397",
            "msgType": 1,
            "ext": "png"
    }
    */
}
