/*
 * Validates fixed-length numeric ID strings whose last character is a check digit. The three
 * formats differ only in length, allowed range and number of weighted terms. Each method rejects a
 * wrong length and parses the leading digits as a long. It then rejects values outside an open
 * range, derives a check digit from weighted terms and compares it with the final character as
 * text. Every outcome is logged under one tag, and no state is kept between calls.
 */
package de.dortedex.lpsmanager;

import android.util.Log;

public class CheckNumber
{
    private static final String LOG_TAG = "CheckNumber" ;

    /*
     * ID-Check für Users
     *
     * ID-Format UU-UUUUUUU-P
     * U Userid (LaserPatient) 9-stellig 900000001-999999999
     * P Prüfzahl 1-stellig
     * Faktor für die Prüfzahlenberechnung
     * 3 1 3 1 3 1 3 1 3
     *
     * ID-Check für Labors
     *
     * ID-Format LL-LLLLL-P
     * L Userid (Labor) 7-stellig 5000001-5999999
     * P Prüfzahl 1-stellig
     * Faktor für die Prüfzahlenberechnung
     * 3 1 3 1 3 1 3
     *
     * ID-Check für Devices
     *
     * ID-Format DD-DDDDD-P
     * D Userid (Device) 7-stellig 7000001-7999999
     * P Prüfzahl 1-stellig
     * Faktor für die Prüfzahlenberechnung
     * 3 1 3 1 3 1 3
     *
    */

    public static boolean checkUserIdNumber( String userid)
    {
        long lz1,lz2,lz3,lz4,lz5,lz6,lz7,lz8,lz9 ;
        long idnr ;
        long prz ;

        boolean readOk ;

        String cmpNr;
        String subNr;

        // Ten characters are required: nine ID digits plus one check digit. A null argument throws
        // here rather than returning false.
        if( userid.length()!=10){
            Log.e(LOG_TAG,"ID ungültige Länge! "+userid) ;
            readOk = false ;
        }else {
            cmpNr = userid.substring(9);
            subNr = userid.substring(0,9);
            Log.d(LOG_TAG,"Check ID: "+subNr) ;
            // A non-digit among the first nine characters makes parseLong throw
            // NumberFormatException instead of yielding false. A leading sign parses but then
            // fails the range test.
            idnr = Long.parseLong(subNr);
            // Both bounds are exclusive, so accepted values run from 900000001 to 999999999 and
            // the leading digit is always 9.
            if( ( idnr>900000000)&&( idnr<1000000000)) {
                // Term k divides idnr by 10^(9-k) to keep its leading k digits, then subtracts
                // 10^(k-1). Weights alternate, with 3 for odd k and 1 for even k.
                lz1 = (idnr / 100000000) * 3;
                lz2 = ((idnr / 10000000) - 10) * 1;
                lz3 = ((idnr / 1000000) - 100) * 3;
                lz4 = ((idnr / 100000) - 1000) * 1;
                lz5 = ((idnr / 10000) - 10000) * 3;
                lz6 = ((idnr / 1000) - 100000) * 1;
                lz7 = ((idnr / 100) - 1000000) * 3;
                lz8 = ((idnr / 10) - 10000000) * 1;
                lz9 = ((idnr / 1) - 100000000) * 3;
                prz = lz1 + lz2 + lz3 + lz4 + lz5 + lz6 + lz7 + lz8 + lz9;
                // Rounds the sum up to the next multiple of ten and takes the distance: a sum of
                // 47 gives 50-47 = 3, while a sum of 50 gives 60-50 = 10.
                prz = ((10 + prz) / 10) * 10 - prz;
                // Only a distance of exactly 10 reaches this branch and becomes 0, so prz always
                // ends in the range 0 to 9.
                if (prz > 9) {
                    prz = prz - 10;
                }
                Log.d(LOG_TAG, "Berechnete-Prüfzahl = " + Long.toString(prz));
                Log.d(LOG_TAG, "Eingabe-Prüfzahl = " + cmpNr);
                // Since prz is one digit, its string form is one character and can be matched
                // directly against the input's last character.
                if (Long.toString(prz).equals(cmpNr)) {
                    Log.d(LOG_TAG, "ID Ok");
                    readOk = true ;
                } else {
                    Log.e(LOG_TAG, "ID ungültig!");
                    readOk = false ;
                }
            } else {
                Log.e(LOG_TAG,"ID ungültiger Bereich! "+idnr);
                readOk = false ;
            }
        }
        return readOk ;
    }

    /**
     * Same steps as checkUserIdNumber for eight characters: seven ID digits, the open range
     * 5000000 to 6000000, and seven alternating 3/1 weighted terms.
     */
    public static boolean checkLabIdNumber( String labid)
    {
        long lz1,lz2,lz3,lz4,lz5,lz6,lz7 ;
        long idnr ;
        long prz ;

        boolean readOk ;

        String cmpNr;
        String subNr;

        if( labid.length()!=8){
            Log.e(LOG_TAG,"ID ungültige Länge! "+labid) ;
            readOk = false ;
        }else {
            cmpNr = labid.substring(7);
            subNr = labid.substring(0,7);
            Log.d(LOG_TAG,"Check ID: "+subNr) ;
            idnr = Long.parseLong(subNr);
            if( ( idnr>5000000)&&( idnr<6000000)) {
                // Terms divide by 10^(7-k) here because the ID part has seven digits, so the first
                // term is the leading digit 5 times 3.
                lz1 = (idnr / 1000000) * 3;
                lz2 = ((idnr / 100000) - 10) * 1;
                lz3 = ((idnr / 10000) - 100) * 3;
                lz4 = ((idnr / 1000) - 1000) * 1;
                lz5 = ((idnr / 100) - 10000) * 3;
                lz6 = ((idnr / 10) - 100000) * 1;
                lz7 = ((idnr / 1) - 1000000) * 3;
                prz = lz1 + lz2 + lz3 + lz4 + lz5 + lz6 + lz7;
                prz = ((10 + prz) / 10) * 10 - prz;
                if (prz > 9) {
                    prz = prz - 10;
                }
                Log.d(LOG_TAG, "Berechnete-Prüfzahl = " + Long.toString(prz));
                Log.d(LOG_TAG, "Eingabe-Prüfzahl = " + cmpNr);
                if (Long.toString(prz).equals(cmpNr)) {
                    Log.d(LOG_TAG, "ID Ok");
                    readOk = true ;
                } else {
                    Log.e(LOG_TAG, "ID ungültig!");
                    readOk = false ;
                }
            } else {
                Log.e(LOG_TAG,"ID ungültiger Bereich! "+idnr);
                readOk = false ;
            }
        }
        return readOk ;
    }

    /**
     * Identical to checkLabIdNumber except for the range, which accepts 7000001 to 7999999.
     */
    public static boolean checkDevIdNumber( String devid)
    {
        long lz1,lz2,lz3,lz4,lz5,lz6,lz7 ;
        long idnr ;
        long prz ;

        boolean readOk ;

        String cmpNr;
        String subNr;

        if( devid.length()!=8){
            Log.e(LOG_TAG,"ID ungültige Länge! "+devid) ;
            readOk = false ;
        }else {
            cmpNr = devid.substring(7);
            subNr = devid.substring(0,7);
            Log.d(LOG_TAG,"Check ID: "+subNr) ;
            idnr = Long.parseLong(subNr);
            if( ( idnr>7000000)&&( idnr<8000000)) {
                lz1 = (idnr / 1000000) * 3;
                lz2 = ((idnr / 100000) - 10) * 1;
                lz3 = ((idnr / 10000) - 100) * 3;
                lz4 = ((idnr / 1000) - 1000) * 1;
                lz5 = ((idnr / 100) - 10000) * 3;
                lz6 = ((idnr / 10) - 100000) * 1;
                lz7 = ((idnr / 1) - 1000000) * 3;
                prz = lz1 + lz2 + lz3 + lz4 + lz5 + lz6 + lz7;
                prz = ((10 + prz) / 10) * 10 - prz;
                if (prz > 9) {
                    prz = prz - 10;
                }
                Log.d(LOG_TAG, "Berechnete-Prüfzahl = " + Long.toString(prz));
                Log.d(LOG_TAG, "Eingabe-Prüfzahl = " + cmpNr);
                if (Long.toString(prz).equals(cmpNr)) {
                    Log.d(LOG_TAG, "ID Ok");
                    readOk = true ;
                } else {
                    Log.e(LOG_TAG, "ID ungültig!");
                    readOk = false ;
                }
            } else {
                Log.e(LOG_TAG,"ID ungültiger Bereich! "+idnr);
                readOk = false ;
            }
        }
        return readOk ;
    }
}
