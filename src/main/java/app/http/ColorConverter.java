/*
 * Validates "rgb(r,g,b)" strings and converts them to "#RRGGBB" hex. Each parse call strips
 * spaces, the words rgb and RGB and the parentheses, splits on commas and reads one component by
 * index; isValidRgb combines those parses with a pattern check, and toHexColor converts only after
 * isValidRgb passes.
 */
package app.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorConverter {

    public ColorConverter(){}

    public int parseBlue(String value) { return Integer.valueOf(colorsComponentsToString(value)[2]);}
    public int parseGreen(String value) { return Integer.valueOf(colorsComponentsToString(value)[1]);}
    public int parseRed(String value) { return Integer.valueOf(colorsComponentsToString(value)[0]);}
    public String[] colorsComponentsToString(String s) {return s.replaceAll(" ", "").replaceAll("(rgb|\\(|\\)|RGB)*", "").split(",");}

    /**
     * A component that isn't a number, or fewer than three components, throws inside the parses
     * and is caught as invalid; each value must also lie from 0 to 255.
     */
    public boolean isValidRgb(String rgbColor) {
        boolean valueIsValid = false;
        try{
            boolean validR = (parseRed(rgbColor)>=0 && parseRed(rgbColor)<=255);
            boolean validG = (parseGreen(rgbColor)>=0 && parseGreen(rgbColor)<=255);
            boolean validB = (parseBlue(rgbColor)>=0 && parseBlue(rgbColor)<=255);

            valueIsValid = matchesRgbPattern(rgbColor) && validR && validG && validB;

        }catch (Exception e){
            return valueIsValid = false;
        }

        return valueIsValid;
    }

    public boolean matchesRgbPattern(String rgbColor){
        // Requires rgb( or RGB( once spaces are removed and exactly three groups of one to three
        // digits, so "rgb(1,2,3,4)" fails even though it parses.
        Pattern rgbPattern = Pattern.compile("^(RGB\\(|rgb\\()([0-9]{1,3},){2}[0-9]{1,3}\\)$");
        Matcher matcher = rgbPattern.matcher(rgbColor.replaceAll(" ", ""));
        return matcher.matches();
    }

    public String toHexColor(String rgbColor) {
        StringBuilder rgbStringToChangeToHexColor = new StringBuilder();
        if(!this.isValidRgb(rgbColor)) return null;
        try{
            // E.g. "rgb(255, 0, 16)" gives FF, 0 and 10, padded to "#FF0010".
            String hex_r = Integer.toHexString(parseRed(rgbColor)).toUpperCase();
            String hex_g = Integer.toHexString(parseGreen(rgbColor)).toUpperCase();
            String hex_b = Integer.toHexString(parseBlue(rgbColor)).toUpperCase();

            //в случае, если что-то вышло меньше чем 2 символа, будем путем конкатенации дополнять
            String r_hex_formatted = hex_r.length()==1?"0"+hex_r:hex_r;
            String g_hex_formatted = hex_g.length()==1?"0"+hex_g:hex_g;
            String b_hex_formatted = hex_b.length()==1?"0"+hex_b:hex_b;

            rgbStringToChangeToHexColor.append("#").append(r_hex_formatted).append(g_hex_formatted).append(b_hex_formatted);
        }catch (Exception ignored){
            return null;
        }
        return rgbStringToChangeToHexColor.toString();
    }
}
