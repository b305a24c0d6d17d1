package com.ixsalin.clinisys.dispensation.helper;

public class StringFunction {
    public static String subString(String text,int long_text){
        try {
            if (text.length() > long_text){
                String final_text = text.substring(0, Math.min(text.length(), long_text));

                return  final_text+"...";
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
                String final_text = text.substring(0, Math.min(text.length(), long_text));

                return  final_text;
            }else {
                return text ;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return text;
    }


    public static String html2text(String text){

        String[] test = text.split("par");
        if(test.length > 2){
            text = test[1].replace("\\","");
        }
        if(test.length > 3){
            text = text+test[3].replace("\\","")+" \n";
        }
        if(test.length > 5){
            text = text+test[5].replace("\\","")+" \n";
        }

        String text1 = text.replaceAll("'e9","é");


        return text1;
    }
}
