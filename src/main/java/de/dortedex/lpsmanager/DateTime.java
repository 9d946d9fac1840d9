/*
 * Two static helpers for date text. One formats the current moment with a caller-given
 * SimpleDateFormat pattern in the default locale and time zone; the other reverses the order of
 * separator-delimited fields.
 */
package de.dortedex.lpsmanager;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTime
{
    public static String getDateFormat( String format){
        Log.d("#TEST","getDateFormat = "+format) ;
        Date today = Calendar.getInstance().getTime();
        Log.d("#TEST","Today = "+today) ;
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Log.d("#TEST","Formatter = "+formatter) ;
        String output = formatter.format(today);
        Log.d("#TEST","Output = "+output) ;
        return output;
    }

    public static String ReverseDate( String date, String separator)
    {
        String reverse = "" ;

        // The separator is replaced literally before splitting on ';', so any ';' already in the
        // text also splits; "a.b.c" with "." gives "c.b.a".
        String[] field = date.replace( separator,";").split(";");
        for( int i=0; i<field.length; i++){
            reverse += field[(field.length-1)-i] ;
            if( ( (field.length-1)-i)>0){
                reverse += separator ;
            }
        }
        return reverse ;
    }
}
