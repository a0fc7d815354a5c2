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
    private static SimpleTimeZone brazilianTimeZone = new SimpleTimeZone(-10800000,"BET");
    private static String[] months =
    {
        "Janeiro","Fevereiro","Mar\347o","Abril","Maio","Junho","Julho","Agosto","Setembro","Outubro",
        "Novembro","Dezembro"
    };
    private static final long serialVersionUID = 3018646656007684672L;

    public Data(String s)
        throws ParseException
    {
        super(Data.getBrazilianDateFormat().parse(s).getTime());
    }

    public Data(Date date)
    {
        super(date.getTime());
    }

    public Data(long l)
    {
        super(l);
    }

    public Data()
    {
    }

    public static int ComparePeriods(String s, String s1)
    {
        int i = Integer.parseInt(s.substring(0, 2));
        int j = Integer.parseInt(s.substring(2));
        int k = Integer.parseInt(s1.substring(0, 2));
        int l = Integer.parseInt(s1.substring(2));
        if(j == l)
        {
            if(i == k)
            {
                return 0;
            } else
            {
                return i >= k ? 1 : -1;
            }
        } else
        {
            return j != l ? j >= l ? 1 : -1 : 0;
        }
    }

    public Data addDay(int i)
    {
        return new Data(getTime() + (long)i * 24L * 60L * 60L * 1000L);
    }

    public Data addMonth(int i)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this);
        calendar.add(2, i);
        return new Data(calendar.getTime().getTime());
    }

    public static String dataBrasil(String s)
    {
        if(s != null && !s.equals("") && s.length() >= 8)
        {
            String s1 = s.substring(0, 2);
            String s2 = s.substring(2, 4);
            String s3 = s.substring(4, 8);
            return dataBrasil(s1, s2, s3);
        } else
        {
            return s;
        }
    }

    public static String dataBrasil(String s, String s1, String s2)
    {
        return (new StringBuilder(String.valueOf(s))).append("/").append(s1).append("/").append(s2).toString();
    }

    public static String dataDDMMAAAA(Date date)
    {
        String s = Data.getDay(date);
        String s1 = Data.getMonth(date);
        String s2 = Data.getYear(date);
        return (new StringBuilder(String.valueOf(s))).append(s1).append(s2).toString();
    }

    public static String dataDDMMAAAA(String s)
    {
        String s1 = s.substring(0, 2);
        String s2 = s.substring(3, 5);
        String s3 = s.substring(6, 10);
        return (new StringBuilder(String.valueOf(s1))).append(s2).append(s3).toString();
    }

    public static Date dataToSqlDate(Data d)
    {
        return new java.sql.Date(d.getTime());
    }

    public static Timestamp dataToTimestamp(Data d)
    {
        return new Timestamp(d.getTime());
    }

    public static int daysInMonth(int i, int j)
    {
        if(i == 2)
        {
            if(j % 4 == 0 && (j % 100 != 0 || j % 400 == 0))
            {
                return 29;
            } else
            {
                return 28;
            }
        }
        return i != 4 && i != 6 && i != 9 && i != 11 ? 31 : 30;
    }

    public static SimpleDateFormat getBrazilianDateFormat()
    {
        SimpleDateFormat simpledateformat = new SimpleDateFormat("dd/MM/yyyy");
        simpledateformat.setTimeZone(Data.getBrazilianTimeZone());
        return simpledateformat;
    }

    public static TimeZone getBrazilianTimeZone()
    {
        return brazilianTimeZone;
    }

    public int getDay()
    {
        return Integer.parseInt(Data.getDay(this));
    }

    private static String getDay(Date date)
    {
        return Data.getDay(date, Data.getBrazilianTimeZone());
    }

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

    public int getDayOfWeek()
    {
        GregorianCalendar gregoriancalendar = new GregorianCalendar(Data.getBrazilianTimeZone());
        gregoriancalendar.setTime(this);
        return gregoriancalendar.get(7);
    }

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

    public static String horaBrasil(String s)
    {
        if(s != null && !s.equals("") && s.length() >= 6)
        {
            String s1 = s.substring(0, 2);
            String s2 = s.substring(2, 4);
            String s3 = s.substring(4, 6);
            return (new StringBuilder(String.valueOf(s1))).append(":").append(s2).append(":").append(s3).toString();
        } else
        {
            return s;
        }
    }

    public static boolean isValid(int i, int j, int k)
    {
        if(j < 1 || j > 12 || i < 1 || i > Data.daysInMonth(j, k))
        {
            return false;
        } else
        {
            return true;
        }
    }

    public static boolean isValid(int i, int j, int k, int l, int i1, int j1)
    {
        if(!Data.isValid(i, j, k) || l < 0 || l > 23 || i1 < 0 || i1 > 59 || j1 < 0 || j1 > 59)
        {
            return false;
        } else
        {
            return true;
        }
    }

    public static void main(String args[])
        throws ParseException
    {
    }

    public static String monthName(int i)
    {
        return months[i - 1];
    }

    public static Data parse(String s, String s1)
        throws ParseException
    {
        SimpleDateFormat simpledateformat = new SimpleDateFormat(s1);
        return new Data(simpledateformat.parse(s));
    }

    public static String shortMonthName(int i)
    {
        return Data.monthName(i).substring(0, 3);
    }

    public static Data sqlDateToData(java.sql.Date date)
    {
        return new Data(date.getTime());
    }

    public static Timestamp stringToTimestamp(String s, TimeZone timezone)
        throws ParseException
    {
        SimpleDateFormat simpledateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        simpledateformat.setTimeZone(timezone);
        return new Timestamp(simpledateformat.parse(s).getTime());
    }

    public static Timestamp stringToTimestamp(String s)
        throws ParseException
    {
        return Data.stringToTimestamp(s, Data.getBrazilianTimeZone());
    }

    public static long subtractPeriods(Data data, Data data1)
    {
        long l = data1.getTime() - data.getTime();
        if(l < 0L)
        {
            return 0L;
        }
        long l1 = 0x5265c00L;
        return l / l1 + 1L;
    }

    public static int subtractPeriods(String s, String s1)
    {
        int i = Integer.parseInt(s.substring(0, 2));
        int j = Integer.parseInt(s.substring(2));
        int k = Integer.parseInt(s1.substring(0, 2));
        int l = Integer.parseInt(s1.substring(2));
        int i1 = k - i + 12 * (l - j) + 1;
        return i1 <= 0 ? 0 : i1;
    }

    public static String timeToString(String s)
    {
        if(s == null)
        {
            return "00:00:00";
        } else
        {
            return (new StringBuilder(String.valueOf(s.substring(0, 2)))).append(":").append(s.substring(2, 4)).append(":").append(s.substring(4)).toString();
        }
    }

    public static String timeToStringHHMMSS(String s)
    {
        if(s == null)
        {
            return "000000";
        } else
        {
            return (new StringBuilder(String.valueOf(s.substring(0, 2)))).append(s.substring(3, 5)).append(s.substring(6)).toString();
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

    public static int toFullYear(int i)
    {
        return i >= 50 ? i >= 100 ? i : i + 1900 : i + 2000;
    }

    public String toString()
    {
        return Data.toString(this);
    }

    public String toString(String s)
    {
        return Data.toString(this, s, Data.getBrazilianTimeZone());
    }

    public String toString(TimeZone timezone)
    {
        return Data.toString(this, timezone);
    }

    public String toString(String s, TimeZone timezone)
    {
        return Data.toString(this, s, timezone);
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

    public static String toString(Date date, String s)
    {
        return Data.toString(date, s, Data.getBrazilianTimeZone());
    }

    public static String toString(Date date, String s, TimeZone timezone)
    {
        if(date == null)
        {
            return Data.lPad("", ' ', s.length());
        } else
        {
            SimpleDateFormat simpledateformat = new SimpleDateFormat(s);
            simpledateformat.setTimeZone(timezone);
            return simpledateformat.format(date);
        }
    }

    public static String lPad(String s, char c, int i)
    {
        String s1 = s;
        if(s == null)
        {
            return s1;
        }
        if(i <= s.length())
        {
            return s1;
        }
        for(int j = s.length(); j < i; j++)
        {
            s1 = (new StringBuilder(String.valueOf(c))).append(s1).toString();
        }

        return s1;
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
