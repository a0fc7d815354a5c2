/*
 * Converts between Date values, digit strings and Brazilian-style text, with most formatting and
 * parsing fixed to a time zone three hours behind UTC that has no daylight saving. Data is a Date
 * subclass whose instance methods hand off to static helpers that accept any Date. Nearly all
 * formatting ends in toString(Date, String, TimeZone), which builds a new SimpleDateFormat on each
 * call. Other static helpers handle MMYYYY periods, DDMMYYYY and HHMMSS strings, calendar validity
 * checks, and conversions to the JDBC date and timestamp types, and null dates format to fixed
 * zero or blank strings rather than throwing.
 */
package br.com.welravio.plugin.assinador.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class Data extends Date
{
    /**
     * The raw offset is minus three hours in milliseconds; a SimpleTimeZone built from only an
     * offset has no daylight-saving rules, so the offset never changes.
     */
    private static SimpleTimeZone brazilianTimeZone = new SimpleTimeZone(-3 * 60 * 60 * 1000,"BET");
    /**
     * Holds the Portuguese month names from index zero; monthName subtracts one so that month 1
     * reads the first entry.
     */
    private static String[] months =
    {
        "Janeiro","Fevereiro","Março","Abril","Maio","Junho","Julho","Agosto","Setembro","Outubro",
        "Novembro","Dezembro"
    };
    private static final long serialVersionUID = 3018646656007684672L;

    public Data(String texto)
        throws ParseException
    {
        // Parses day/month/year text as midnight in the fixed zone, so "05/03/2024" becomes 03:00
        // UTC that day; the formatter is lenient by default, so an out-of-range day such as 32
        // rolls into the next month instead of failing.
        super(Data.getBrazilianDateFormat().parse(texto).getTime());
    }

    public Data(Date date)
    {
        super(date.getTime());
    }

    public Data(long millis)
    {
        super(millis);
    }

    /**
     * Holds the current time, as Date's no-argument constructor does.
     */
    public Data()
    {
    }

    /**
     * Takes periods written as two month digits followed by the year, compares years first and
     * then months, and returns -1, 0 or 1; "122023" against "012024" gives -1 because 2023 is less
     * than 2024, and non-digit text throws NumberFormatException.
     */
    public static int ComparePeriods(String periodo1, String periodo2)
    {
        int mes1 = Integer.parseInt(periodo1.substring(0, 2));
        int ano1 = Integer.parseInt(periodo1.substring(2));
        int mes2 = Integer.parseInt(periodo2.substring(0, 2));
        int ano2 = Integer.parseInt(periodo2.substring(2));
        if(ano1 == ano2)
        {
            if(mes1 == mes2)
            {
                return 0;
            } else
            {
                return mes1 >= mes2 ? 1 : -1;
            }
        } else
        {
            return ano1 >= ano2 ? 1 : -1;
        }
    }

    public Data addDay(int dias)
    {
        // The 24L makes the product a long so large day counts do not overflow int; whole 24-hour
        // blocks are added, so the wall-clock time in the fixed zone is unchanged.
        return new Data(getTime() + dias * 24L * 60L * 60L * 1000L);
    }

    public Data addMonth(int meses)
    {
        // Uses the JVM default time zone, unlike most of this class; Calendar clamps the day to
        // the end of a shorter month, so 31 January plus one month gives the last day of February.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this);
        calendar.add(Calendar.MONTH, meses);
        return new Data(calendar.getTime().getTime());
    }

    public static String dataBrasil(String dataDDMMAAAA)
    {
        // Null, empty or short input is returned as is; otherwise only the first eight characters
        // are used, so "25122023" becomes "25/12/2023" and any characters after the eighth are
        // dropped.
        if(dataDDMMAAAA != null && !dataDDMMAAAA.equals("") && dataDDMMAAAA.length() >= 8)
        {
            String dia = dataDDMMAAAA.substring(0, 2);
            String mes = dataDDMMAAAA.substring(2, 4);
            String ano = dataDDMMAAAA.substring(4, 8);
            return dataBrasil(dia, mes, ano);
        } else
        {
            return dataDDMMAAAA;
        }
    }

    public static String dataBrasil(String dia, String mes, String ano)
    {
        return dia + "/" + mes + "/" + ano;
    }

    /**
     * Each part is formatted in the fixed zone, and a null date gives "00000000".
     */
    public static String dataDDMMAAAA(Date date)
    {
        String dia = Data.getDay(date);
        String mes = Data.getMonth(date);
        String ano = Data.getYear(date);
        return dia + mes + ano;
    }

    /**
     * Reads fixed positions without checking the separators, so "25/12/2023" gives "25122023";
     * input shorter than ten characters throws StringIndexOutOfBoundsException.
     */
    public static String dataDDMMAAAA(String dataBrasil)
    {
        String dia = dataBrasil.substring(0, 2);
        String mes = dataBrasil.substring(3, 5);
        String ano = dataBrasil.substring(6, 10);
        return dia + mes + ano;
    }

    /**
     * The declared return type is java.util.Date, but the object is a java.sql.Date with the same
     * millisecond value.
     */
    public static Date dataToSqlDate(Data data)
    {
        return new java.sql.Date(data.getTime());
    }

    public static Timestamp dataToTimestamp(Data data)
    {
        return new Timestamp(data.getTime());
    }

    /**
     * February follows the Gregorian leap rule, so 2024 and 2000 give 29 and 1900 gives 28; every
     * month number other than 2, 4, 6, 9 and 11 gets 31, including numbers outside 1..12.
     */
    public static int daysInMonth(int mes, int ano)
    {
        if(mes == 2)
        {
            if(ano % 4 == 0 && (ano % 100 != 0 || ano % 400 == 0))
            {
                return 29;
            } else
            {
                return 28;
            }
        }
        return mes != 4 && mes != 6 && mes != 9 && mes != 11 ? 31 : 30;
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe and
     * callers may change the returned instance.
     */
    public static SimpleDateFormat getBrazilianDateFormat()
    {
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
        formato.setTimeZone(Data.getBrazilianTimeZone());
        return formato;
    }

    public static TimeZone getBrazilianTimeZone()
    {
        return brazilianTimeZone;
    }

    /**
     * Overrides Date.getDay, which gives the day of the week; this version returns the day of the
     * month, 1 to 31, in the fixed zone.
     */
    public int getDay()
    {
        return Integer.parseInt(Data.getDay(this));
    }

    private static String getDay(Date date)
    {
        return Data.getDay(date, Data.getBrazilianTimeZone());
    }

    /**
     * A null date gives "00", which the public getDay parses as 0.
     */
    private static String getDay(Date date, TimeZone timezone)
    {
        if(date == null)
        {
            return "00";
        } else
        {
            return Data.toString(date, "dd", timezone);
        }
    }

    /**
     * Returns the Calendar constants, Sunday 1 through Saturday 7, computed in the fixed zone so
     * that a moment just after local midnight counts as the new day.
     */
    public int getDayOfWeek()
    {
        GregorianCalendar calendario = new GregorianCalendar(Data.getBrazilianTimeZone());
        calendario.setTime(this);
        return calendario.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Overrides Date.getMonth, which is zero-based; this version returns 1 for January through 12
     * for December.
     */
    public int getMonth()
    {
        return Integer.parseInt(Data.getMonth(this));
    }

    private static String getMonth(Date date)
    {
        return Data.getMonth(date, Data.getBrazilianTimeZone());
    }

    private static String getMonth(Date date, TimeZone timezone)
    {
        if(date == null)
        {
            return "00";
        } else
        {
            return Data.toString(date, "MM", timezone);
        }
    }

    /**
     * Overrides Date.getYear, which subtracts 1900; this version returns the full year, such as
     * 2024.
     */
    public int getYear()
    {
        return Integer.parseInt(Data.getYear(this));
    }

    private static String getYear(Date date)
    {
        return Data.getYear(date, Data.getBrazilianTimeZone());
    }

    private static String getYear(Date date, TimeZone timezone)
    {
        if(date == null)
        {
            return "0000";
        } else
        {
            return Data.toString(date, "yyyy", timezone);
        }
    }

    /**
     * Null or short input is returned as is; otherwise the first six characters become "HH:mm:ss",
     * so "093015" becomes "09:30:15".
     */
    public static String horaBrasil(String horaHHMMSS)
    {
        if(horaHHMMSS != null && !horaHHMMSS.equals("") && horaHHMMSS.length() >= 6)
        {
            String hora = horaHHMMSS.substring(0, 2);
            String min = horaHHMMSS.substring(2, 4);
            String seg = horaHHMMSS.substring(4, 6);
            return hora + ":" + min + ":" + seg;
        } else
        {
            return horaHHMMSS;
        }
    }

    public static boolean isValid(int dia, int mes, int ano)
    {
        // The month is checked before daysInMonth is used, so 31/4/2024 is false because April has
        // 30 days, and 29/2/2023 is false; the year itself has no range check.
        if(mes < 1 || mes > 12 || dia < 1 || dia > Data.daysInMonth(mes, ano))
        {
            return false;
        } else
        {
            return true;
        }
    }

    public static boolean isValid(int dia, int mes, int ano, int hora, int minuto, int segundo)
    {
        // Hours must be 0-23 and minutes and seconds 0-59, so a value such as second 60 is
        // rejected.
        if(!Data.isValid(dia, mes, ano) || hora < 0 || hora > 23 || minuto < 0 || minuto > 59 || segundo < 0 || segundo > 59)
        {
            return false;
        } else
        {
            return true;
        }
    }

    public static void main(String[] args)
        throws ParseException
    {
    }

    public static String monthName(int mes)
    {
        // Throws ArrayIndexOutOfBoundsException when mes is outside 1..12.
        return months[mes - 1];
    }

    public static Data parse(String texto, String formato)
        throws ParseException
    {
        // Unlike the String constructor, this formatter keeps the JVM default time zone.
        SimpleDateFormat formatador = new SimpleDateFormat(formato);
        return new Data(formatador.parse(texto));
    }

    public static String shortMonthName(int mes)
    {
        // Takes the first three letters, so month 3 gives "Mar".
        return Data.monthName(mes).substring(0, 3);
    }

    public static Data sqlDateToData(java.sql.Date date)
    {
        return new Data(date.getTime());
    }

    public static Timestamp stringToTimestamp(String texto, TimeZone timezone)
        throws ParseException
    {
        // The whole pattern is required, including seconds, and it is read in the time zone passed
        // in.
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        formato.setTimeZone(timezone);
        return new Timestamp(formato.parse(texto).getTime());
    }

    public static Timestamp stringToTimestamp(String texto)
        throws ParseException
    {
        return Data.stringToTimestamp(texto, Data.getBrazilianTimeZone());
    }

    /**
     * Counts days inclusively, as whole 24-hour blocks plus one: the same instant gives 1, exactly
     * one day apart gives 2, 36 hours apart gives 2, and an end before the start gives 0.
     */
    public static long subtractPeriods(Data inicio, Data fim)
    {
        long diferenca = fim.getTime() - inicio.getTime();
        if(diferenca < 0L)
        {
            return 0L;
        }
        return diferenca / (24L * 60L * 60L * 1000L) + 1L;
    }

    /**
     * Counts months inclusively between MMYYYY periods: "012024" to "032024" gives 3, "122023" to
     * "012024" gives 2, and a reversed order is clamped to 0.
     */
    public static int subtractPeriods(String periodo1, String periodo2)
    {
        int mes1 = Integer.parseInt(periodo1.substring(0, 2));
        int ano1 = Integer.parseInt(periodo1.substring(2));
        int mes2 = Integer.parseInt(periodo2.substring(0, 2));
        int ano2 = Integer.parseInt(periodo2.substring(2));
        int meses = mes2 - mes1 + 12 * (ano2 - ano1) + 1;
        return meses <= 0 ? 0 : meses;
    }

    /**
     * Null gives midnight; otherwise everything after the fourth character is kept as seconds, so
     * "123045" becomes "12:30:45", and fewer than four characters throws.
     */
    public static String timeToString(String horaHHMMSS)
    {
        if(horaHHMMSS == null)
        {
            return "00:00:00";
        } else
        {
            return horaHHMMSS.substring(0, 2) + ":" + horaHHMMSS.substring(2, 4) + ":" + horaHHMMSS.substring(4);
        }
    }

    /**
     * The reverse of timeToString, removing the colons by position, so "12:30:45" becomes
     * "123045".
     */
    public static String timeToStringHHMMSS(String horaHHMMSS)
    {
        if(horaHHMMSS == null)
        {
            return "000000";
        } else
        {
            return horaHHMMSS.substring(0, 2) + horaHHMMSS.substring(3, 5) + horaHHMMSS.substring(6);
        }
    }

    public static String timeToString(Date date)
    {
        if(date == null)
        {
            return "00:00:00";
        } else
        {
            return Data.toString(date, "HH:mm:ss");
        }
    }

    public static Data timestampToData(Timestamp timestamp)
    {
        return new Data(timestamp.getTime());
    }

    public String toDDMMYY()
    {
        return Data.toDDMMYY(this);
    }

    public String toDDMMYY(TimeZone timezone)
    {
        return Data.toDDMMYY(this, timezone);
    }

    public static String toDDMMYY(Date date)
    {
        return Data.toDDMMYY(date, Data.getBrazilianTimeZone());
    }

    /**
     * The year has two digits here; a null date gives six zeros.
     */
    public static String toDDMMYY(Date date, TimeZone timezone)
    {
        if(date == null)
        {
            return "000000";
        } else
        {
            return Data.toString(date, "ddMMyy", timezone);
        }
    }

    public String toDDMMYYYY()
    {
        return Data.toDDMMYYYY(this);
    }

    public String toDDMMYYYY(TimeZone timezone)
    {
        return Data.toDDMMYYYY(this, timezone);
    }

    public static String toDDMMYYYY(Date date)
    {
        return Data.toDDMMYYYY(date, Data.getBrazilianTimeZone());
    }

    public static String toDDMMYYYY(Date date, TimeZone timezone)
    {
        if(date == null)
        {
            return "00000000";
        } else
        {
            return Data.toString(date, "ddMMyyyy", timezone);
        }
    }

    /**
     * Two-digit years pivot at 50: 49 gives 2049, 50 gives 1950, and 99 gives 1999; values of 100
     * and above are returned unchanged, and negative values have 2000 added.
     */
    public static int toFullYear(int ano)
    {
        return ano >= 50 ? ano >= 100 ? ano : ano + 1900 : ano + 2000;
    }

    /**
     * Overrides Date.toString, so printing a Data gives "dd/MM/yyyy" in the fixed zone rather than
     * Date's long form.
     */
    public String toString()
    {
        return Data.toString(this);
    }

    public String toString(String formato)
    {
        return Data.toString(this, formato, Data.getBrazilianTimeZone());
    }

    public String toString(TimeZone timezone)
    {
        return Data.toString(this, timezone);
    }

    public String toString(String formato, TimeZone timezone)
    {
        return Data.toString(this, formato, timezone);
    }

    public static String toString(Date date)
    {
        return Data.toString(date, Data.getBrazilianTimeZone());
    }

    public static String toString(Date date, TimeZone timezone)
    {
        if(date == null)
        {
            return "00/00/0000";
        } else
        {
            return Data.toString(date, "dd/MM/yyyy", timezone);
        }
    }

    public static String toString(Date date, String formato)
    {
        return Data.toString(date, formato, Data.getBrazilianTimeZone());
    }

    public static String toString(Date date, String formato, TimeZone timezone)
    {
        // A null date gives blanks as wide as the pattern, so "ddMMyyyy" gives eight spaces;
        // callers that check for null first return their own zero strings instead.
        if(date == null)
        {
            return Data.lPad("", ' ', formato.length());
        } else
        {
            SimpleDateFormat formatador = new SimpleDateFormat(formato);
            formatador.setTimeZone(timezone);
            return formatador.format(date);
        }
    }

    /**
     * Prepends one symbol for each missing position, so lPad("7", '0', 3) gives "007"; null and
     * values already long enough are returned unchanged and are never truncated.
     */
    public static String lPad(String valor, char simbolo, int size)
    {
        String retorno = valor;
        if(valor == null)
        {
            return retorno;
        }
        if(size <= valor.length())
        {
            return retorno;
        }
        for(int indice = valor.length(); indice < size; indice++)
        {
            retorno = simbolo + retorno;
        }

        return retorno;
    }

    public String toYYYYMMDD()
    {
        return Data.toYYYYMMDD(this);
    }

    public String toYYYYMMDD(TimeZone timezone)
    {
        return Data.toYYYYMMDD(this, timezone);
    }

    public static String toYYYYMMDD(Date date)
    {
        return Data.toYYYYMMDD(date, Data.getBrazilianTimeZone());
    }

    /**
     * Gives a year-first digit string, and a null date gives "00000000".
     */
    public static String toYYYYMMDD(Date date, TimeZone timezone)
    {
        if(date == null)
        {
            return "00000000";
        } else
        {
            return Data.toString(date, "yyyyMMdd", timezone);
        }
    }
}
