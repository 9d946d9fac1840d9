/*
 * Converts a string to a hex code and back, using a 26-entry table of Fibonacci numbers (1, 2, 3,
 * 5, … 196418) as code words. The encoder maps each digit to one of the last ten entries and every
 * other character to a marker entry plus entries for the three decimal digits of its char code. It
 * then cuts the joined decimal text into pieces with fixed-length hex forms and appends a
 * three-digit hex trailer. The decoder reads that trailer, restores the decimal text and matches
 * table entries greedily to rebuild the characters. Rejected input yields "", and no state is kept
 * between calls.
 */
package de.dortedex.lpsmanager;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
    Ciffrierung von chrStr nach F-Zahlen
    Erstellen einer F-Zahlen Reihe bis zum Index 25 (F2 - F27)
        F0=0, F1=1, F2=1(0+1), F3=2(1+1), F4=3(1+2), F5=5(2+3), F6=8(3+5), F7=13(5+8), F8=21(8+13), F9=34(13+21),
        F10=55(21+34), F11=89(34+55), F12=144(55+89), F13=233(89+144), F14=377(144+233), F15=610(233+377)
    Ziffern in chrStr -> Index in der F-Zahlen Reihe
        0 16 1 17 2 18 3 19 4 20 5 21 6 22 7 23 8 24 9 25

    Jedes andere Zeichen wird mit dem Eintrag an Index 15 eingeleitet, gefolgt von den
    Einträgen der drei Dezimalstellen (100er, 10er, 1er) seines ASCII-Werts.

    Die F-Zahlen Folge wird in Hex-Segmente zerlegt, angehängt werden Segmentgröße, Segmentanzahl und Restlänge.
    MAX Segmentanzahl = 15
    MIN Segmentsize = 7

 */
public class Keyendecoder
{
    private static final String LOG_TAG = "ENDECODER" ;
    /**
     * Segment lengths run from 13 hex digits, which hold at most 52 bits and so fit a long, down
     * to 7. Both limits fit the single hex digit the trailer stores.
     */
    private static final int HEXSIZE = 13 ;
    private static final int HEXMIN = 7 ;

    public static String encStringToHexF( String toEncodeString) {
        String encFn = "" ;
        String encHex = "" ;
        int encAsc;
        int encDigit;

        int sizeS;

        if( toEncodeString.equals("")){
            Log.e(LOG_TAG,"Kein String zum encodieren vorhanden!") ;
        }else{
            long f1 = 0;
            long f2 = 1;
            long fn = 0;
            List<String> listFn = new ArrayList<String>();
            // listFn[k] equals F(k+2): index 15 is 1597, and indexes 16 to 25 run from 2584 to
            // 196418.
            for (int i = 0; i < 26; i++) {
                fn = f1 + f2;
                listFn.add(Long.toString(fn));
                f1 = f2;
                f2 = fn;
            }
            if( listFn.size()>=26) {
                for (int i = 0; i < toEncodeString.length(); i++) {
                    encAsc = (int) toEncodeString.charAt(i);
                    // Digit characters (codes 48 to 57) map to indexes 16 to 25 via code minus 32;
                    // for example '0' appends "2584".
                    if ((encAsc >= 48) && (encAsc <= 57)) {
                        if( ((encAsc-32)>=0)&&((encAsc-32)<listFn.size()) ) {
                            encFn += listFn.get(encAsc - 32);
                        }else{
                            Log.e(LOG_TAG, "Wert außerhalb der Fn-Liste! " + encAsc);
                            return("");
                        }
                    } else {
                        // Any other character appends the marker entry 1597, then the entries for
                        // its hundreds, tens and units digits, each offset by 16. 'A' (65) gives
                        // "1597" + "2584" + "46368" + "28657".
                        encFn += listFn.get(15);
                        encDigit = (encAsc / 100) + 16;
                        // Char codes of 1000 or more give a hundreds digit above 9 and abort the
                        // whole encoding with "".
                        if ((encDigit >= 16) && (encDigit <= 25)) {
                            encFn += listFn.get(encDigit);
                        } else {
                            Log.e(LOG_TAG, "100er ASCII-Wert außerhalb 0-9! " + encDigit);
                            return("");
                        }
                        encDigit = ((encAsc / 10) - ((encAsc / 100) * 10)) + 16;
                        if ((encDigit >= 16) && (encDigit <= 25)) {
                            encFn += listFn.get(encDigit);
                        } else {
                            Log.e(LOG_TAG, "10er ASCII-Wert außerhalb 0-9! " + encDigit);
                            return("");
                        }
                        encDigit = (encAsc - ((encAsc / 10) * 10)) + 16;
                        if ((encDigit >= 16) && (encDigit <= 25)) {
                            encFn += listFn.get(encDigit);
                        } else {
                            Log.e(LOG_TAG, "1er ASCII-Wert außerhalb 0-9! " + encDigit);
                            return("");
                        }
                    }
                }
                boolean isReady = false ;
                boolean newHex ;
                boolean is0 ;
                sizeS = HEXSIZE ;
                int countS = 0 ;
                int restS = 0 ;
                // a segment must not start with '0', otherwise retry with a smaller segment size
                while( !isReady){
                    newHex = true ;
                    is0 = false ;
                    encHex = "" ;
                    String strS = "" ;
                    char encChr0 ;
                    countS = 0 ;
                    restS = 0 ;
                    // Digits accumulate in strS until the hex form reaches exactly sizeS
                    // characters. Appending one decimal digit multiplies the value by less than
                    // 16, so the hex length grows by at most one and cannot jump past sizeS.
                    for( int i=0; i < encFn.length(); i++) {
                        encChr0 = encFn.charAt( i );
                        if( newHex ){
                            // A leading '0' would vanish when the decoder turns the segment back
                            // into decimal text with Long.toString.
                            if( encChr0 == '0' ){
                               is0 = true ;
                               sizeS-= 1 ;
                               break ;
                            }else {
                                newHex = false ;
                            }
                        }
                        strS += encChr0 ;
                        long valS = Long.parseLong( strS ) ;
                        String hexS = Long.toHexString( valS ) ;
                        int hexLen = hexS.length() ;
                        if( hexLen == sizeS ){
                            encHex += hexS ;
                            countS+= 1 ;
                            strS = "" ;
                            newHex = true ;
                            // At most 15 full segments are allowed so that the count fits in one
                            // hex digit of the trailer.
                            if( countS > 15){
                                Log.e(LOG_TAG, "Maximale Anzahl der Segmente überschritten" + countS);
                                return ("");
                            }
                        }else{
                            // Leftover digits at the end become a shorter final piece whose hex
                            // length goes into restS. restS stays 0 when the last digit closes a
                            // full segment.
                            if (( i == encFn.length() - 1) ) {
                                encHex += hexS;
                                restS = hexS.length();
                            }
                        }
                    }

                    if ( !is0 ){
                        isReady = true ;
                    }
                    // Reached with a value below 7 only after a zero boundary has lowered sizeS to
                    // 6, which ends the encoding with "".
                    if( sizeS < HEXMIN){
                        Log.e(LOG_TAG, "Minimale Größe der Segmente unterschritten" + sizeS);
                        return ("");
                    }
                }
                // Trailer of three single hex digits: segment size (7 to 13), segment count (0 to
                // 15) and final-piece length (below sizeS). The decoder reads these from the last
                // three characters.
                encHex += Integer.toHexString( sizeS ) ;
                encHex += Integer.toHexString( countS ) ;
                encHex += Integer.toHexString( restS ) ;

            }else{
                Log.e(LOG_TAG,"Fn-Liste unvollständig!") ;
                return("");
            }
        }
        return ( encHex );
    }

    public static String decStringToHexF( String toDecodeString) {
        String decStr = "" ;

        if( toDecodeString.equals("")){
            Log.e(LOG_TAG,"Kein String zum decodieren vorhanden!") ;
            return ("");
        }else{
            // For a trailer "a52" this gives sizeS 10, countS 5 and restS 2. Input shorter than
            // three characters, or with non-hex digits, throws instead of returning "".
            int sizeS = Integer.parseInt(toDecodeString.substring(toDecodeString.length() - 3, toDecodeString.length() - 2), 16);

            int countS = Integer.parseInt(toDecodeString.substring(toDecodeString.length() - 2, toDecodeString.length() - 1), 16);

            int restS = Integer.parseInt(toDecodeString.substring( toDecodeString.length() - 1), 16);

            String decFn = "" ;
            for( int i=0; i<countS; i++){
                String hexS = toDecodeString.substring(i * sizeS, (i*sizeS) + sizeS);
                long valS = Long.parseLong( hexS, 16);
                decFn += Long.toString(valS);
            }

            if( restS > 0){
                String hexS = toDecodeString.substring(countS*sizeS, (countS*sizeS) + restS);
                long valS = Long.parseLong( hexS, 16);
                decFn += Long.toString(valS);
            }

            long f1 = 0 ;
            long f2 = 1 ;
            long fn = 0 ;
            List<String> listFn = new ArrayList<String>() ;
            for( int i=0; i<26; i++ ){
                fn = f1 + f2 ;
                listFn.add( Long.toString(fn) ) ;
                f1 = f2 ;
                f2 = fn ;
            }
            if( listFn.size() < 26){
                Log.e(LOG_TAG,"Fn-Liste unvollständig!") ;
                return( "" );
            }else{
                int decChr = 0 ;
                int isLetter = 0 ;
                String findStr ;
                for( int pos=0; pos<decFn.length(); pos++ ){
                    findStr = decFn.substring(pos) ;
                    int result = -1 ;
                    // Tries entries from index 25 downward so larger values match first. The
                    // matched index plus 32 gives the character, making index 15 the marker '/'
                    // and 16 to 25 the digits '0' to '9'.
                    for( int i=listFn.size()-1; i>=0; i-- ){
                        result = findStr.indexOf( listFn.get(i) ) ;
                        if( result == 0 ){
                            char decChrChar = (char)(i+32) ;
                            // The marker starts a three-digit char code: isLetter counts down from
                            // 3 to 2 for hundreds, 2 to 1 for tens and 1 to 0 for units, which
                            // appends the character. "1597 2584 46368 28657" yields 0, 6 and 5,
                            // thus 65 and 'A'.
                            if( decChrChar == '/' ){ isLetter = 3 ; }
                            if( (isLetter>0) && ( decChrChar >= '0')&&( decChrChar <= '9') ){
                                switch( --isLetter ){
                                    case 0:
                                        decChr += decChrChar - '0' ;
                                        decStr += (char)decChr ;
                                        decChr = 0 ;
                                        break ;
                                    case 1:
                                        decChr += 10* (decChrChar - '0' ) ;
                                        break ;
                                    case 2:
                                        decChr = (100* (decChrChar - '0' ) ) ;
                                        break ;

                                }
                            }else if( (isLetter<1) && ( decChrChar >= '0')&&( decChrChar <= '9') ){
                                decStr += decChrChar ;
                            }
                            pos += listFn.get(i).length() - 1 ;
                            break ;
                        }else {
                            // Only indexes 25 down to 14 are tried. A miss at 14 logs and ends the
                            // search, and the loop then advances pos by one digit without output.
                            if (i < 15) {
                                Log.e(LOG_TAG, "F-Zahl nicht gefunden!");
                                break;
                            }
                        }
                    }
                }
            }

        }

        return ( decStr);
    }

}
