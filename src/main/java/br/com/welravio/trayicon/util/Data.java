/*
 * Wraps java.util.Date with helpers for the Brazilian conventions used here: dd/MM/yyyy text,
 * MMYYYY month periods, compact digit strings such as DDMMAAAA and HHMMSS, and conversion to SQL
 * dates and timestamps. Most formatting paths end in the static toString(Date, String, TimeZone).
 * That method builds a new SimpleDateFormat on each call, so no formatter instance is shared
 * between calls. Overloads without a zone pass in the shared fixed UTC-3 zone. Null dates become
 * zero-filled or blank strings instead of throwing.
 */
package br.com.welravio.trayicon.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class Data extends Date {

  /**
   * Fixed offset of minus three hours (-3*60*60*1000 = -10,800,000 ms) with no daylight-saving
   * rules, so every date formatted or parsed through it is read at UTC-3 all year.
   */
  private static SimpleTimeZone brazilianTimeZone = new SimpleTimeZone(-3 * 60

      * 60 * 1000, "BET"); // Brazilian Time Zone

  /**
   * Indexed by month minus one; monthName and shortMonthName read it.
   */
  private static String[] months = { "Janeiro", "Fevereiro", "Março", "Abril",
      "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro",
      "Dezembro" };

  private static final long serialVersionUID = 3018646656007684672L;

  /**
   * Parses dd/MM/yyyy in the UTC-3 zone, so the instant is midnight at that offset; text that does
   * not match throws ParseException.
   */
  public Data(String texto) throws ParseException {
    super(Data.getBrazilianDateFormat().parse(texto).getTime());
  }

  public Data(Date date) {
    super(date.getTime());
  }

  public Data(long millis) {
    super(millis);
  }

  public Data() {
  }

  /**
   * Periods are MMYYYY strings: the first two characters are the month and the rest the year, so
   * "031999" gives month 3 and year 1999. Years are compared first and months only break a tie, so
   * "121998" against "011999" returns -1; the result is always -1, 0 or 1.
   */
  public static int ComparePeriods(String periodo1, String periodo2) {
    int mes1 = Integer.parseInt(periodo1.substring(0, 2));
    int ano1 = Integer.parseInt(periodo1.substring(2));

    int mes2 = Integer.parseInt(periodo2.substring(0, 2));
    int ano2 = Integer.parseInt(periodo2.substring(2));

    if (ano1 == ano2)
      return mes1 == mes2 ? 0 : mes1 < mes2 ? -1 : 1;
    else
      return ano1 == ano2 ? 0 : ano1 < ano2 ? -1 : 1;
  }

  /**
   * Adds whole 24-hour blocks of milliseconds, not calendar days. The long literals keep the
   * product from overflowing int: 30 days is 2,592,000,000 ms, which is beyond Integer.MAX_VALUE.
   */
  public Data addDay(int dias) {
    return new Data(this.getTime() + dias * 24l * 60l * 60l * 1000l);
  }

  /**
   * Uses Calendar.getInstance(), so it works in the JVM default zone rather than UTC-3.
   * Calendar.add clamps the day when the target month is shorter, so the 31st plus one month lands
   * on the last day of that month.
   */
  public Data addMonth(int meses) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(this);
    calendar.add(Calendar.MONTH, meses);
    return new Data(calendar.getTime().getTime());
  }

  /**
   * Turns DDMMAAAA digits into DD/MM/AAAA. Null, empty or shorter-than-8 input is returned
   * unchanged, and characters past the eighth are dropped.
   */
  @SuppressWarnings("deprecation")
  public static String dataBrasil(String dataDDMMAAAA) {
    if (dataDDMMAAAA != null && !dataDDMMAAAA.equals("")
        && dataDDMMAAAA.length() >= 8) {
      String dia = dataDDMMAAAA.substring(0, 2);
      String mes = dataDDMMAAAA.substring(2, 4);
      String ano = dataDDMMAAAA.substring(4, 8);
      return Data.dataBrasil(dia, mes, ano);
    }
    return dataDDMMAAAA;
  }

  public static String dataBrasil(String dia, String mes, String ano) {
    return dia + "/" + mes + "/" + ano;
  }

  /**
   * Concatenates day, month and year digits read in the UTC-3 zone; a null date yields
   * "00"+"00"+"0000" through the null branches of the getters.
   */
  @SuppressWarnings("deprecation")
  public static String dataDDMMAAAA(Date date) {
    String dia = Data.getDay(date);
    String mes = Data.getMonth(date);
    String ano = Data.getYear(date);
    return dia + mes + ano;
  }

  /**
   * Inverse of dataBrasil: expects at least ten characters with separators at indexes 2 and 5, so
   * "07/08/1999" becomes "07081999"; shorter input throws StringIndexOutOfBoundsException.
   */
  public static String dataDDMMAAAA(String dataBrasil) {
    String dia = dataBrasil.substring(0, 2);
    String mes = dataBrasil.substring(3, 5);
    String ano = dataBrasil.substring(6, 10);
    return dia + mes + ano;
  }

  @SuppressWarnings("deprecation")
  public static Date dataToSqlDate(Data data) {
    return new java.sql.Date(data.getTime());
  }

  public static Timestamp dataToTimestamp(Data data) {
    return new Timestamp(data.getTime());
  }

  /**
   * Month is 1-based. February follows the Gregorian rule: a year divisible by 4 is a leap year
   * unless it is a century not divisible by 400, so 1900 gives 28 and 2000 gives 29. Any month
   * other than 2, 4, 6, 9 and 11, including out-of-range values, gives 31.
   */
  public static int daysInMonth(int mes, int ano) {
    if (mes == 2) {
      return ano % 4 == 0 && !(ano % 100 == 0 && ano % 400 != 0) ? 29 : 28;
    } else {
      return mes == 4 || mes == 6 || mes == 9 || mes == 11 ? 30 : 31;
    }
  }

  /**
   * Returns a new formatter on each call because SimpleDateFormat keeps mutable state and is not
   * thread-safe.
   */
  @SuppressWarnings("deprecation")
  public static SimpleDateFormat getBrazilianDateFormat() {
    SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
    formato.setTimeZone(Data.getBrazilianTimeZone());
    return formato;
  }

  public static TimeZone getBrazilianTimeZone() {
    return Data.brazilianTimeZone;
  }

  /**
   * Unlike Date.getDay, which gives the weekday, this returns the day of the month (1-31) in the
   * UTC-3 zone by formatting "dd" and parsing it back.
   */
  @Override
  @SuppressWarnings("deprecation")
  public int getDay() {
    return Integer.parseInt(Data.getDay(this));
  }

  @SuppressWarnings("deprecation")
  private static String getDay(Date date) {
    return Data.getDay(date, getBrazilianTimeZone());
  }

  @SuppressWarnings("deprecation")
  private static String getDay(Date date, TimeZone timezone) {
    if (date == null)
      return "00";
    return Data.toString(date, "dd", timezone);
  }

  /**
   * Returns Calendar's weekday constants, from SUNDAY = 1 to SATURDAY = 7, computed in the UTC-3
   * zone.
   */
  public int getDayOfWeek() {
    GregorianCalendar calendario = new GregorianCalendar(
        getBrazilianTimeZone());
    calendario.setTime(this);
    return calendario.get(GregorianCalendar.DAY_OF_WEEK);
  }

  /**
   * Returns 1-12, not the 0-11 of Date.getMonth, because the value comes from the "MM" pattern.
   */
  @Override
  @SuppressWarnings("deprecation")
  public int getMonth() {
    return Integer.parseInt(Data.getMonth(this));
  }

  @SuppressWarnings("deprecation")
  private static String getMonth(Date date) {
    return Data.getMonth(date, getBrazilianTimeZone());
  }

  @SuppressWarnings("deprecation")
  private static String getMonth(Date date, TimeZone timezone) {
    if (date == null)
      return "00";
    return Data.toString(date, "MM", timezone);
  }

  /**
   * Returns the full four-digit year, not the year minus 1900 that Date.getYear gives.
   */
  @Override
  @SuppressWarnings("deprecation")
  public int getYear() {
    return Integer.parseInt(Data.getYear(this));
  }

  @SuppressWarnings("deprecation")
  private static String getYear(Date date) {
    return Data.getYear(date, getBrazilianTimeZone());
  }

  @SuppressWarnings("deprecation")
  private static String getYear(Date date, TimeZone timezone) {
    if (date == null)
      return "0000";
    return Data.toString(date, "yyyy", timezone);
  }

  /**
   * Inserts colons into HHMMSS digits; null, empty or shorter-than-6 input is returned as is.
   */
  public static String horaBrasil(String horaHHMMSS) {
    if (horaHHMMSS != null && !horaHHMMSS.equals("")
        && horaHHMMSS.length() >= 6) {
      String hora = horaHHMMSS.substring(0, 2);
      String min = horaHHMMSS.substring(2, 4);
      String seg = horaHHMMSS.substring(4, 6);
      return hora + ":" + min + ":" + seg;
    }
    return horaHHMMSS;
  }

  public static boolean isValid(int dia, int mes, int ano) {
    if (mes < 1 || mes > 12 || dia < 1 || dia > Data.daysInMonth(mes, ano))
      return false;
    return true;
  }

  /**
   * Adds time-of-day ranges to the date check: hour 0-23, and minute and second 0-59, so a second
   * value of 60 is rejected.
   */
  public static boolean isValid(int dia, int mes, int ano, int hora, int minuto,
      int segundo) {
    if (!Data.isValid(dia, mes, ano) || hora < 0 || hora > 23 || minuto < 0
        || minuto > 59 || segundo < 0 || segundo > 59)
      return false;
    return true;
  }

  public static void main(String[] args) throws ParseException {
  }

  /**
   * Month is 1-based; 0 or 13 throws ArrayIndexOutOfBoundsException.
   */
  public static String monthName(int mes) {
    return Data.months[mes - 1];
  }

  /**
   * The formatter keeps the JVM default zone, so unlike the Data(String) constructor this does not
   * read the text at UTC-3.
   */
  public static Data parse(String texto, String formato) throws ParseException {
    SimpleDateFormat formatador = new SimpleDateFormat(formato);
    return new Data(formatador.parse(texto));
  }

  /**
   * Takes the first three letters of the Portuguese name, so 3 gives "Mar".
   */
  public static String shortMonthName(int mes) {
    return Data.monthName(mes).substring(0, 3);
  }

  @SuppressWarnings("deprecation")
  public static Data sqlDateToData(java.sql.Date date) {
    return new Data(date.getTime());
  }

  /**
   * The text must hold a date and a time with seconds, as dd/MM/yyyy HH:mm:ss, and is read in the
   * given zone.
   */
  public static Timestamp stringToTimestamp(String texto, TimeZone timezone)
      throws ParseException {
    SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    formato.setTimeZone(timezone);
    return new Timestamp(formato.parse(texto).getTime());
  }

  public static Timestamp stringToTimestamp(String texto) throws ParseException {
    return Data.stringToTimestamp(texto, getBrazilianTimeZone());
  }

  /**
   * Counts days inclusively as whole 24-hour spans plus one. Equal instants give 1, instants 36
   * hours apart give 2, and an end before the start gives 0.
   */
  public static long subtractPeriods(Data inicio, Data fim) {
    long diferenca = fim.getTime() - inicio.getTime();
    return diferenca < 0 ? 0 : (diferenca / (24l * 60l * 60l * 1000l)) + 1;
  }

  public static int subtractPeriods(String periodo1, String periodo2) {
    int mes1 = Integer.parseInt(periodo1.substring(0, 2));
    int ano1 = Integer.parseInt(periodo1.substring(2));

    int mes2 = Integer.parseInt(periodo2.substring(0, 2));
    int ano2 = Integer.parseInt(periodo2.substring(2));

    // Inclusive month count: "111998" to "021999" gives (2-11) + 12*1 + 1 = 4. A second period
    // earlier than the first is clamped to 0.
    int meses = (mes2 - mes1) + (12 * (ano2 - ano1)) + 1;

    return meses > 0 ? meses : 0;
  }

  /**
   * Expects HHMMSS digits and keeps everything after index 4 as the seconds; a null input gives
   * midnight.
   */
  public static String timeToString(String horaHHMMSS) {
    if (horaHHMMSS == null)
      return "00:00:00";
    else
      return horaHHMMSS.substring(0, 2) + ":" + horaHHMMSS.substring(2, 4)
          + ":" + horaHHMMSS.substring(4);
  }

  /**
   * Reverse of timeToString: drops the colons at indexes 2 and 5 from HH:mm:ss text.
   */
  public static String timeToStringHHMMSS(String horaHHMMSS) {
    if (horaHHMMSS == null)
      return "000000";
    else
      return horaHHMMSS.substring(0, 2) + horaHHMMSS.substring(3, 5)
          + horaHHMMSS.substring(6);
  }

  /**
   * Formats the time of day at UTC-3 through the zone-less toString overload.
   */
  public static String timeToString(Date date) {
    if (date == null)
      return "00:00:00";
    else
      return Data.toString(date, "HH:mm:ss");
  }

  public static Data timestampToData(Timestamp timestamp) {
    return new Data(timestamp.getTime());
  }

  public String toDDMMYY() {
    return Data.toDDMMYY(this);
  }

  public String toDDMMYY(TimeZone timezone) {
    return Data.toDDMMYY(this, timezone);
  }

  @SuppressWarnings("deprecation")
  public static String toDDMMYY(Date date) {
    return Data.toDDMMYY(date, getBrazilianTimeZone());
  }

  @SuppressWarnings("deprecation")
  public static String toDDMMYY(Date date, TimeZone timezone) {
    if (date == null)
      return "000000";
    else
      return Data.toString(date, "ddMMyy", timezone);
  }

  public String toDDMMYYYY() {
    return Data.toDDMMYYYY(this);
  }

  public String toDDMMYYYY(TimeZone timezone) {
    return Data.toDDMMYYYY(this, timezone);
  }

  public static String toDDMMYYYY(Date date) {
    return Data.toDDMMYYYY(date, getBrazilianTimeZone());
  }

  @SuppressWarnings("deprecation")
  public static String toDDMMYYYY(Date date, TimeZone timezone) {
    if (date == null)
      return "00000000";
    else
      return Data.toString(date, "ddMMyyyy", timezone);
  }

  /**
   * Two-digit years pivot at 50: 0-49 map to 2000-2049 and 50-99 map to 1950-1999. Values of 100
   * and above pass through unchanged.
   */
  public static int toFullYear(int ano) {
    if (ano < 50)
      return ano + 2000;
    if (ano < 100)
      return ano + 1900;
    return ano;
  }

  /**
   * Renders dd/MM/yyyy at UTC-3 in place of Date's usual toString text.
   */
  @Override
  public String toString() {
    return Data.toString(this);
  }

  public String toString(String formato) {
    return Data.toString(this, formato, getBrazilianTimeZone());
  }

  public String toString(TimeZone timezone) {
    return Data.toString(this, timezone);
  }

  public String toString(String formato, TimeZone timezone) {
    return Data.toString(this, formato, timezone);
  }

  @SuppressWarnings("deprecation")
  public static String toString(Date date) {
    return Data.toString(date, getBrazilianTimeZone());
  }

  /**
   * A null date becomes the placeholder "00/00/0000".
   */
  @SuppressWarnings("deprecation")
  public static String toString(Date date, TimeZone timezone) {
    if (date == null)
      return "00/00/0000";
    else
      return Data.toString(date, "dd/MM/yyyy", timezone);
  }

  @SuppressWarnings("deprecation")
  public static String toString(Date date, String formato) {
    return Data.toString(date, formato, getBrazilianTimeZone());
  }

  /**
   * A null date yields spaces as long as the pattern, so "dd/MM/yyyy" gives ten spaces and
   * fixed-width output keeps its length.
   */
  public static String toString(Date date, String formato, TimeZone timezone) {
    if (date == null) {
      return Data.lPad("", ' ', formato.length());
    } else {
      SimpleDateFormat formatador_data = new SimpleDateFormat(formato);
      formatador_data.setTimeZone(timezone);
      return formatador_data.format(date);
    }
  }

  /**
   * Prepends the symbol until the length reaches size. A null value, or one already at least size
   * long, is returned as is.
   */
  public static String lPad(String valor, char simbolo, int size) {
    String retorno = valor;
    if (valor != null && size > valor.length()) {
      retorno = valor;
      for (int indice = valor.length(); indice < size; indice++)
        retorno = simbolo + retorno;
    }
    return retorno;
  }

  public String toYYYYMMDD() {
    return Data.toYYYYMMDD(this);
  }

  public String toYYYYMMDD(TimeZone timezone) {
    return Data.toYYYYMMDD(this, timezone);
  }

  @SuppressWarnings("deprecation")
  public static String toYYYYMMDD(Date date) {
    return Data.toYYYYMMDD(date, getBrazilianTimeZone());
  }

  @SuppressWarnings("deprecation")
  public static String toYYYYMMDD(Date date, TimeZone timezone) {
    if (date == null)
      return "00000000";
    else
      return Data.toString(date, "yyyyMMdd", timezone);
  }

}
