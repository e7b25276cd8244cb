/*
 * Normalizes a Word color value for output: named colors keep their WordColors spelling, hex
 * values get a leading # and upper case, and "000000", "none", "auto" or non-hex values give an
 * empty string.
 */
package kd.fi.bcm.formplugin.disclosure.word;

public class ColorStyleHelper {


    /**
     * 固定颜色返回颜色名称，其它颜色按照16进制
     * @param obj
     * @return
     */
    public static String getHexadecimalColor(Object obj){
        String str="";
        if(obj==null) return  str;
        str=obj.toString();
        if(str==null || str.equals("000000") || str.equals("none") || str.equals("auto"))
            str="";
        // Matching ignores case but returns the list's spelling, e.g. "DARKBLUE" gives "darkBlue".
        for (String color : WordConstants.WordColors) {
            if(color.equalsIgnoreCase(str))
                return color;
        }
        if( isHexadecimal(str)){
            // For example, "ff00aa" gives "#FF00AA", while "#ff00aa" is returned unchanged.
            return str.contains("#")?str:"#"+str.toUpperCase();
        }
        return "";
    }



    /**
     * 判断是否符合十六进制格式
     * @param input
     * @return
     */
    public static boolean isHexadecimal(String input){
        // Any # and a leading 0X are stripped before the check, so "" or "#" alone fails.
        String str=input.toUpperCase().replace("#","");
        boolean  isWithX = str.startsWith("0X");
        if(isWithX) str=str.substring(2);
        boolean isHex= !str.isEmpty() && str.matches("[0-9A-F]+");
        return isHex;
    }



}
