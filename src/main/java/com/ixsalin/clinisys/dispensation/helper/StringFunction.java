/*
 * Cuts strings to a length and pulls text out of a string split on "par".
 */
package com.ixsalin.clinisys.dispensation.helper;

public class StringFunction {
    /**
     * Longer texts are cut to long_text characters plus "..." ("abcdef", 3 gives "abc..."); a null
     * text or negative limit throws inside the try, and the text comes back unchanged.
     */
    public static String subString(String text,int long_text){
        try {
            if (text.length() > long_text){
                return  text.substring(0, Math.min(text.length(), long_text))+"...";
            }else {
                return text ;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return text;
    }

    public static String subStringFormatter(String text,int long_text){
        try {
            if (text.length() > long_text){
                return  text.substring(0, Math.min(text.length(), long_text));
            }else {
                return text ;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return text;
    }


    public static String html2text(String text){

        // Keeps split pieces 1, 3 and 5 with backslashes removed, so a\parB\parC yields B; with
        // two or fewer pieces only the é replacement applies.
        String[] parts = text.split("par");
        if(parts.length > 2){
            text = parts[1].replace("\\","");
        }
        if(parts.length > 3){
            text = text+parts[3].replace("\\","")+" \n";
        }
        if(parts.length > 5){
            text = text+parts[5].replace("\\","")+" \n";
        }

        return text.replaceAll("'e9","é");
    }
}
