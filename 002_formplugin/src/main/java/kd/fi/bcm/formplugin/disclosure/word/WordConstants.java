/*
 * Holds shared constants for converting between Word content and HTML: conversion factors, named
 * Word colors, CSS length units, font-family maps in both directions, and the enums that tag node,
 * content, border and font kinds. The maps are filled by instance-initializer blocks when the
 * static fields initialize, so keys built from FontFamilys.getName() use the string loaded at that
 * moment.
 */
package kd.fi.bcm.formplugin.disclosure.word;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public class WordConstants {



    //一个图片宽度缩放倍数
    public static final double ImageUnit=1.28;

    //文本段落首行缩进英寸到HTML的系数
    public static final int TextIndentionHtmlUnit= 40;

    //表格宽度换算系数
    public static final double TableUnit=20;

    //表格行高换算系数
    public static final double TableHeightUnit= 14;

    //表格单元格边框宽度
    public static final double TableCellBorderUnit= 2;


    //HTML页面主体宽度为540
    public static final  double HtmlBodyWidth = 540;
    //模块文字宽度换算系数
    public static final  double ModuleWordUnit = 27.62;
    public static final  double ModuleWordUnitEx = 35.3; //数据模块固定定额

    //表格模板单栏默认宽度717
    public static final double TableModuleWordUnit = 717;



    //Word左缩进换算单位
    public static final int WordLeftCharsUnit = 100;
    public static final int WordLeftUnit = 420;



    //颜色列表
    public  static final List<String> WordColors= Arrays.asList(
            "black","blue","cyan","green","magenta","red","yellow","white",
            "darkBlue","darkCyan","darkGreen","darkMagenta","darkRed","darkYellow","darkGray","lightGray");


    //HTML长度单位列表
    public  static final List<String> HtmlLengths= Arrays.asList(
            "px", "em","pt","in","ex","pc","mm","cm","ch","rem","vw","vh","vmin","vmax");


    //字体映射，Word转HTML
    public static final Map<String,String> ToHtmlFontFamilys= new HashMap<String,String>(){
        {
            // Four keys come from FontFamilys.getName() and the rest are upper-case Latin names;
            // each value is a CSS font-family fallback list, so one Word font maps to several
            // browser fonts.
            put(WordConstants.FontFamilys.YaHei.getName(), "Microsoft YaHei, Helvetica Neue, PingFang SC, sans-serif");
            put(WordConstants.FontFamilys.Simsun.getName(), "simsun, serif");
            put(WordConstants.FontFamilys.FangSong.getName(), "FangSong, serif");
            put(WordConstants.FontFamilys.SimHei.getName(), "SimHei, sans-serif");
            put("ARIAL", "arial, helvetica, sans-serif");
            put("ARIAL BLACK", "arial black,avant garde");
            // The key is "TIMES NEW ROMAN", matching a lookup with the upper-case font name.
            put("TIMES NEW ROMAN", "times new roman, times");
            put("TAHOMA", " tahoma, arial, helvetica, sans-serif");
            put("TERMINAL", "terminal, monaco");
            put("VERDANA", "verdana, geneva");
        }
    };

    //字体映射,Html转Word
    public static final  Map<String,String> FromHtmlFontFamilys = new HashMap<String,String>(){
        {
            // Keys are lower-case CSS family names, so matching needs a lower-cased name; values
            // mirror the ToHtmlFontFamilys keys, so a font taken from the first family of a mapped
            // value comes back to the same Word name.
            put("microsoft yahei", WordConstants.FontFamilys.YaHei.getName());
            put("simsun", WordConstants.FontFamilys.Simsun.getName());
            put("fangsong", WordConstants.FontFamilys.FangSong.getName());
            put("simhei", WordConstants.FontFamilys.SimHei.getName());
            put("arial", "ARIAL");
            put("arial black", "ARIAL BLACK");
            // Times New Roman maps to TIMES NEW ROMAN, and tahoma maps to TAHOMA;
            // converted text takes those values.
            put("times new roman", "TIMES NEW ROMAN");
            put("tahoma", "TAHOMA");
            put("terminal", "TERMINAL");
            put("verdana", "VERDANA");
        }
    };

    /**
     * LinkedHashMap keeps insertion order, so iteration visits keys in ascending order 12, 14, 16,
     * 18, 24, 36, and each key maps to a smaller value.
     */
    public static final  Map <Double,Double> SimsunFontConvertMap= new LinkedHashMap<Double,Double>(){
        {
            put(12d, 9d);
            put(14d, 11d);
            put(16d, 12d);
            put(18d, 14d);
            put(24d, 18d);
            put(36d, 25d);
        }
    };


    //文字节点内容分类
    public enum  WordNodeType{

        /**
         * These numbers are the "type" values WordNodeJsonHelper.convertToEntity reads from JSON
         * to choose the node class, so they must stay unique and unchanged for existing JSON to
         * map to the same classes.
         */
        Root(0),
        Paragraph(1),
        Text(2),
        Image(3),
        Table(4),
        TableRow(5),
        TableCell(6),
        PageBreak(7),
        Module(8),
        Toc(9);

        private int type=0;

        WordNodeType(int type){
            this.type=type;
        }
        public int getType(){
            return this.type;
        }

    }

    //文字内容
    public enum  WordContentType{

        /**
         * Codes for body content, header and footer.
         */
        Content(0),
        Head(1),
        Foot(2);

        private int type=0;

        WordContentType(int type){
            this.type=type;
        }
        public int getType(){
            return this.type;
        }

    }

    //边框样式
    public enum  WordBorderType{

        /**
         * Border codes run from 0 for Solid to 4 for None.
         */
        Solid(0),
        Medium(1),
        Dashed(2),
        Dotted(3),
        None(4);

        private int type=0;

        WordBorderType(int type){
            this.type=type;
        }
        public int getType(){
            return this.type;
        }

    }

    //Word支持的字体家族
    public enum  FontFamilys{

        /**
         * Each name comes from a MultiLangEnumBridge holding a Chinese default, a resource key and
         * the resource project; getName calls loadKDString on every call.
         */
        YaHei(new MultiLangEnumBridge("微软雅黑", "WebHtmlServiceFontFamilys_0", "fi-bcm-formplugin")),
        Simsun(new MultiLangEnumBridge("宋体", "WebHtmlServiceFontFamilys_1", "fi-bcm-formplugin")),
        SimHei(new MultiLangEnumBridge("黑体", "WebHtmlServiceFontFamilys_2", "fi-bcm-formplugin")),
        FangSong(new MultiLangEnumBridge("仿宋体", "WebHtmlServiceFontFamilys_3", "fi-bcm-formplugin"));

        private MultiLangEnumBridge nameBridge;
        FontFamilys(MultiLangEnumBridge nameBridge){
            this.nameBridge=nameBridge;
        }
        public String getName(){
            return this.nameBridge.loadKDString();
        }


    }



    //其它语言模版字段
    public enum  OtherLanguage{

        /**
         * Toc carries the table-of-contents label, loaded the same way as FontFamilys names.
         */
        Toc(new MultiLangEnumBridge("目录", "WebHtmlServiceOtherLanguage_0", "fi-bcm-formplugin"));

        private MultiLangEnumBridge nameBridge;
        OtherLanguage(MultiLangEnumBridge nameBridge){
            this.nameBridge=nameBridge;
        }
        public String getName(){
            return this.nameBridge.loadKDString();
        }


    }




}
