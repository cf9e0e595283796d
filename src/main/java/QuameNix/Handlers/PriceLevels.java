/*
 * Runs an admin page for price-level time windows. handle checks the decrypted password and loads
 * the price level times from core. It then applies an edit or delete chosen by id, reloads the
 * list on success and renders one PriceLevelBlock row per entry. Each row shows the level, its
 * start and end times in 12-hour form and its active days. Edits change the loaded priceLevels
 * list in place and write the whole list back through updateAllPriceLevelTimes, so the list must
 * be loaded before either action runs. The single timeFormat both formats the stored times and
 * parses submitted ones.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.PriceLevelTime;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class PriceLevels 
{
 ZenveRelWebServerNew webServer = null;
 ServerCore core = null;
 Socket socket = null;
 String path = "";
 Hashtable parameters = null;
 POSDataContainer priceLevels = null;
 /**
  * With this pattern, 2:05 PM formats as "02:05 PM". Parsing fills only the time of day, so the
  * result falls on the epoch date in the default time zone.
  */
 SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
 
 public PriceLevels(ZenveRelWebServerNew server, ServerCore sc, Socket s, String p, Hashtable params)
 {
  webServer = server;
   core = sc;
   socket = s;
   path = p;
   parameters = params;
 }
 
 public void handle()
 {
  String html;
  String errorMessage = "";
  String s = (String)parameters.get("password");
  String password = webServer.decryptData(s);
  if (webServer.validPassword(password))
  {
   // This list is loaded before the action because editPriceLevel and deletePriceLevel find and
   // change entries in it.
   priceLevels = core.getPriceLevelTimes();
   s = (String)parameters.get("submitAction");
   if (s != null)
   {
    if (s.equalsIgnoreCase("editPriceLevel"))
    {
     errorMessage = editPriceLevel(parameters);
    } else
    if (s.equalsIgnoreCase("deletePriceLevel"))
    {
     errorMessage = deletePriceLevel(parameters);
    }
   }
   // The list is reloaded only on success so the page shows what core stored; on error the
   // in-memory list is rendered as it is.
   if (errorMessage.isEmpty())
   {
    priceLevels = core.getPriceLevelTimes();
   }
   html = getPriceLevelsHtml();
   s = webServer.encryptData(password);
   html = Utility.replaceDataTag(html, "Password", s);
   html = Utility.replaceDataTag(html, "ErrorMessage", errorMessage);
   webServer.sendResponse(socket, html);
  } else
  {
   webServer.sendInvalidLoginPage(socket);
  }
 }
 
 private String getPriceLevelsHtml()
 {
  String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
  StringBuilder tmpHtml = new StringBuilder();
  String block = Utility.getDataBlockContents("PriceLevelBlock", html);
  if (priceLevels != null && !priceLevels.isEmpty())
  {
   int count = priceLevels.size();
   for (int i = 0; i < count; i++)
   {
    PriceLevelTime plt = (PriceLevelTime)priceLevels.get(i);
    if (plt != null)
    {
     // Element ids take the list index as a suffix, while the priceLevelId tag holds plt.id.
     // getSelectedPriceLevel matches selectedId against that id.
     String tmp = Utility.replaceDataTag(block, "priceLevelIdNumber", ("priceLevelId" + i));
     tmp = Utility.replaceDataTag(tmp, "priceLevelId", ("" + plt.id));
     tmp = Utility.replaceDataTag(tmp, "priceLevelNumber", ("priceLevel" + i));
     tmp = Utility.replaceDataTag(tmp, "priceLevel", escapeHtml(plt.priceLevel));
     tmp = Utility.replaceDataTag(tmp, "priceLevelStartId", ("priceLevelStart" + i));
     tmp = Utility.replaceDataTag(tmp, "priceLevelStart", timeFormat.format(plt.priceStart));
     tmp = Utility.replaceDataTag(tmp, "priceLevelEndId", ("priceLevelEnd" + i));
     tmp = Utility.replaceDataTag(tmp, "priceLevelEnd", timeFormat.format(plt.priceEnd));
     tmp = Utility.replaceDataTag(tmp, "priceLevelDaysId", ("priceLevelDays" + i));
    
     // Days are joined in Mon-to-Sun order with ", " between them. For example, monday, wednesday
     // and sunday set gives "Mon, Wed, Sun", and no days gives "".
     StringBuilder daysOfWeek = new StringBuilder();
     if (plt.monday)
     {
      daysOfWeek.append("Mon");
     }
     if (plt.tuesday)
     {
      if (daysOfWeek.length() > 0)
      {
       daysOfWeek.append(", ");
      }
      daysOfWeek.append("Tue");
     }
     if (plt.wednesday)
     {
      if (daysOfWeek.length() > 0)
      {
       daysOfWeek.append(", ");
      }
      daysOfWeek.append("Wed");
     }
     if (plt.thursday)
     {
      if (daysOfWeek.length() > 0)
      {
       daysOfWeek.append(", ");
      }
      daysOfWeek.append("Thr");
     }
     if (plt.friday)
     {
      if (daysOfWeek.length() > 0)
      {
       daysOfWeek.append(", ");
      }
      daysOfWeek.append("Fri");
     }
     if (plt.saturday)
     {
      if (daysOfWeek.length() > 0)
      {
       daysOfWeek.append(", ");
      }
      daysOfWeek.append("Sat");
     }
     if (plt.sunday)
     {
      if (daysOfWeek.length() > 0)
      {
       daysOfWeek.append(", ");
      }
      daysOfWeek.append("Sun");
     }
     tmp = Utility.replaceDataTag(tmp, "priceLevelDays", daysOfWeek.toString());
     tmpHtml.append(tmp);
    }
   }
  }
  
  html = Utility.replaceBlock(html, "PriceLevelBlock", tmpHtml.toString());
  
  return html;
 }
 
 private static String escapeHtml(String text)
 {
  if (text == null)
  {
   return "";
  }
  StringBuilder sb = new StringBuilder(text.length());
  for (int i = 0; i < text.length(); i++)
  {
   char c = text.charAt(i);
   switch (c)
   {
    case '&': sb.append("&amp;"); break;
    case '<': sb.append("&lt;"); break;
    case '>': sb.append("&gt;"); break;
    case '"': sb.append("&quot;"); break;
    case '\'': sb.append("&#39;"); break;
    default: sb.append(c);
   }
  }
  return sb.toString();
 }
 
 /**
  * Runs only when selectedId is present. An id that is not found, including "-1", appends a new
  * entry to the list. Each day is set to true only when its parameter equals "on" in any case, so
  * an unchecked day, which sends no parameter, is set to false. A start or end time changes only
  * when its hour, minute and am/pm fields are all present. The method always returns "".
  */
 private String editPriceLevel(Hashtable h)
 {
  String errorMessage = "";
  
  String s = (String)h.get("selectedId");
  if (s != null)
  {
   PriceLevelTime plt = getSelectedPriceLevel(s);
   if (plt == null)
   {
    // The new entry starts with id 0, level "0", no days and zero times; the form values below
    // overwrite these fields.
    plt = new PriceLevelTime(0, "0", false, false, false, false, false, false, false, 0L, 0L);
    priceLevels.add(plt);
   }
   
   s = (String)h.get("priceLevelChecked");
   if (s != null)
   {
    plt.priceLevel = s;
   }
   
   String sunday = (String)h.get("Sunday");
   String monday = (String)h.get("Monday");
   String tuesday = (String)h.get("Tuesday");
   String wednesday = (String)h.get("Wednesday");
   String thursday = (String)h.get("Thursday");
   String friday = (String)h.get("Friday");
   String saturday = (String)h.get("Saturday");
   if (sunday != null && sunday.equalsIgnoreCase("on"))
   {
    plt.sunday = true;
   } else
   {
    plt.sunday = false;
   }
   if (monday != null && monday.equalsIgnoreCase("on"))
   {
    plt.monday = true;
   } else
   {
    plt.monday = false;
   }
   if (tuesday != null && tuesday.equalsIgnoreCase("on"))
   {
    plt.tuesday = true;
   } else
   {
    plt.tuesday = false;
   }
   if (wednesday != null && wednesday.equalsIgnoreCase("on"))
   {
    plt.wednesday = true;
   } else
   {
    plt.wednesday = false;
   }
   if (thursday != null && thursday.equalsIgnoreCase("on"))
   {
    plt.thursday = true;
   } else
   {
    plt.thursday = false;
   }
   if (friday != null && friday.equalsIgnoreCase("on"))
   {
    plt.friday = true;
   } else
   {
    plt.friday = false;
   }
   if (saturday != null && saturday.equalsIgnoreCase("on"))
   {
    plt.saturday = true;
   } else
   {
    plt.saturday = false;
   }

   String hour = (String)h.get("hourStartDisplay");
   String minute = (String)h.get("minuteStartDisplay");
   String ampm = (String)h.get("ampmStartDisplay");
   if (hour != null && minute != null && ampm != null)
   {
    // For example, hour "9", minute "30" and ampm "PM" build "9:30 PM", which parses to 21:30 on
    // the epoch day. If parsing fails, date keeps its current-time value, so the current instant
    // is stored.
    String tmp = hour + ":" + minute + " " + ampm;
    Date date = new Date();
    try { date = timeFormat.parse(tmp); } catch (ParseException pe) {}
    plt.priceStart = date.getTime();
   }

   hour = (String)h.get("hourEndDisplay");
   minute = (String)h.get("minuteEndDisplay");
   ampm = (String)h.get("ampmEndDisplay");
   if (hour != null && minute != null && ampm != null)
   {
    String tmp = hour + ":" + minute + " " + ampm;
    Date date = new Date();
    try { date = timeFormat.parse(tmp); } catch (ParseException pe) {}
    plt.priceEnd = date.getTime();
   }
    
   // lastChanged is stamped only when core reports regional servers.
   if (core.hasRegionalServers())
   {
    plt.lastChanged = new Timestamp(System.currentTimeMillis());
   }
   // The whole list is written back, including any entry appended above.
   core.updateAllPriceLevelTimes(priceLevels); 
  }
  return errorMessage;
 }
 
 /**
  * Does nothing when selectedId is missing or matches no entry; otherwise it removes that entry
  * and writes the remaining list back. It always returns "".
  */
 private String deletePriceLevel(Hashtable h)
 {
  String s = (String)h.get("selectedId");
  if (s != null)
  {
   PriceLevelTime plt = getSelectedPriceLevel(s);
   if (plt != null)
   {
    priceLevels.remove(plt);
    core.updateAllPriceLevelTimes(priceLevels);
   }
  }

  return "";
 }
 
 /**
  * Returns null for "-1" or when no list is loaded, and editPriceLevel treats null as a new entry.
  * Otherwise it does a linear match on id; a non-numeric id throws NumberFormatException.
  */
 private PriceLevelTime getSelectedPriceLevel(String id)
 {
  int i, count;
  
  if (id.equalsIgnoreCase("-1") || priceLevels == null)
  {
   return null;
  }
  
  int priceId = Integer.valueOf(id).intValue();
  count = priceLevels.size();
  for (i = 0; i < count; i++)
  {
   PriceLevelTime plt = (PriceLevelTime)priceLevels.get(i);
   if (plt.id == priceId)
   {
    return plt;
   }
  }
   
  return null;
 }

}
