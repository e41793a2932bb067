/*
 * Holds one scheduled task's definition (ids, class name, start and end timestamps, repeat period,
 * enabled and service flags, plus a Properties bag) and round-trips it through XML. toXMLElement
 * writes each field as an attribute on an element named after the class, with a child "props"
 * element carrying the Properties through XMLTools. buildFromXMLElement reads those attributes
 * back through the String-accepting setters, so the XML text is parsed the same way as any other
 * string input. clone copies every field into a fresh object, giving the copy its own Properties
 * table. Some getters turn missing values into sentinels: getTaskid gives WRONG_TASK and getPeriod
 * gives 0.
 */
package com.lorvitec.scheduler.data;

import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.xmlser.XMLException;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.util.Date;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TaskData implements XMLSerializable
{
    /**
     * Sentinel returned by getTaskid when no id is set, so callers working with plain int ids can
     * still detect a missing one.
     */
    public static final int WRONG_TASK = -1000;

    private static final long serialVersionUID = 4802083747583844806L;

    /**
     * Attribute and element names shared by toXMLElement and buildFromXMLElement; renaming one
     * makes XML written with the old name unreadable for that field.
     */
    private static final String ENABLED = "enabled";
    private static final String TASKID = "taskid";
    private static final String TASKTYPEID = "tasktypeid";
    private static final String SCHEDULERID = "schedulerid";
    private static final String CLASSNAME = "classname";
    private static final String NAME = "name";
    private static final String STARTTS = "startts";
    private static final String ENDTS = "endts";
    private static final String PERIOD = "period";
    private static final String PROPS = "props";
    private static final String TASKGROUPID = "taskgroupid";
    private static final String SRCID = "srcid";
    private static final String ISSERVICE = "isservice";

    /**
     * Only the value 1 counts as enabled in isEnabled; the default 0 leaves a new instance
     * disabled until setEnabled(1).
     */
    private int enabled;
    private Integer taskid;
    private String classname;
    private String name;
    private Date startts;
    private Date endts;
    private Long period;
    private Properties props;
    private Integer taskTypeId;
    private Integer schedulerid;
    private Integer taskgroupid;
    private Integer srcid;
    /**
     * toXMLElement calls toString on this field, so it must be non-null before serializing, even
     * though setIsService(Boolean) accepts null.
     */
    private Boolean isService = Boolean.FALSE;

    /**
     * Example: name "Backup" with id 7 gives "Backup - [7]"; an unset field prints as "null".
     */
    public String getLabel()
    {
        return name + " - [" + taskid + "]";
    }

    public String getClassname()
    {
        return classname;
    }

    public void setClassname(String classname)
    {
        this.classname = classname;
    }

    public Date getEndts()
    {
        return endts;
    }

    public void setEndts(Date endts)
    {
        this.endts = endts;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getPeriod()
    {
        // An unset period reads as 0, as for a task row without one: the task does not repeat.
        return period == null ? 0 : period;
    }

    public void setPeriod(long period)
    {
        this.period = period;
    }

    public Properties getProperties()
    {
        return props;
    }

    public void setProperties(Properties props)
    {
        this.props = props;
    }

    /**
     * Retorna a chave de identificacao do cadastro de parametros,
     * lida da propriedade "taskpsetid".
     *
     * @return O ID do cadastro de parametros, ou null se ausente ou invalido.
     */
    public Long getTaskPsetId()
    {
        // Example: taskpsetid "42" gives 42L, "abc" gives null through the caught
        // NumberFormatException, and a missing key also gives null.
        if((props != null) && (props.containsKey("taskpsetid")))
        {
            String tps = props.getProperty("taskpsetid");
            Long takpsetid;
            try {
                takpsetid = Long.parseLong(tps);
            } catch (NumberFormatException ex) {
                takpsetid = null;
            }
            return takpsetid;
        }
        return null;
    }

    public Date getStartts()
    {
        return startts;
    }

    public void setStartts(Date startts)
    {
        this.startts = startts;
    }

    /**
     * Unboxes the stored id; a null id yields WRONG_TASK (-1000) instead of a
     * NullPointerException.
     */
    public int getTaskid()
    {
        if(taskid == null)
        {
            return WRONG_TASK;
        }
        else
        {
            return taskid;
        }
    }

    public void setTaskid(int taskid)
    {
        this.taskid = taskid;
    }

    /**
     * Null or "" clears the id; any other non-numeric text makes the Integer constructor throw
     * NumberFormatException.
     */
    public void setTaskid(String taskid)
    {
        if(taskid == null || taskid.length() == 0)
        {
            this.taskid = null;
        }
        else
        {
            this.taskid = new Integer(taskid);
        }
    }

    public Integer getSrcid()
    {
        return srcid;
    }

    public void setSrcid(Integer srcid)
    {
        this.srcid = srcid;
    }

    public void setSrcid(String srcid)
    {
        if(srcid == null || srcid.length() == 0)
        {
            this.srcid = null;
        }
        else
        {
            this.srcid = new Integer(srcid);
        }
    }

    public void setStartts(String startts)
    {
        if(startts == null || startts.length() == 0)
        {
            this.startts = null;
        }
        else
        {
            this.startts = DateTools.toDate(startts);
        }
    }

    public void setEndts(String endts)
    {
        if(endts == null || endts.length() == 0)
        {
            this.endts = null;
        }
        else
        {
            this.endts = DateTools.toDate(endts);
        }
    }

    /**
     * Example: "60000" stores 60000L; "" stores null, which getPeriod then reports as 0.
     */
    public void setPeriod(String period)
    {
        if(period == null || period.length() == 0)
        {
            this.period = null;
        }
        else
        {
            this.period = new Long(period);
        }
    }

    /**
     * Any non-null group id marks the task as part of a chain, whatever its value.
     */
    public boolean isChain()
    {
        if(taskgroupid != null)
        {
            return true;
        }
        return false;
    }

    public Boolean isService()
    {
        return isService;
    }

    public void setIsService(Boolean isService)
    {
        this.isService = isService;
    }

    /**
     * Case-insensitive match on "true": "TRUE" gives TRUE, while "yes", "" or null all give FALSE.
     */
    public void setIsService(String isService)
    {
        this.isService = Boolean.FALSE;
        if(!StringTools.isEmpty(isService) && Boolean.TRUE.toString().equalsIgnoreCase(isService))
        {
            this.isService = Boolean.TRUE;
        }
    }

    /**
     * Implementa XMLSerializable.toXMLElement().
     */
    public Element toXMLElement(Element father)
    {
        Document doc = father.getOwnerDocument();
        Element e = doc.createElement(getClass().getName());
        father.appendChild(e);
        XMLTools.setAttribute(e, TASKID, taskid);
        XMLTools.setAttribute(e, TASKTYPEID, taskTypeId);
        XMLTools.setAttribute(e, NAME, name);
        XMLTools.setAttribute(e, CLASSNAME, classname);
        XMLTools.setAttribute(e, STARTTS, startts);
        XMLTools.setAttribute(e, ENDTS, endts);
        XMLTools.setAttribute(e, PERIOD, period);
        XMLTools.setAttribute(e, SCHEDULERID, schedulerid);
        XMLTools.setAttribute(e, TASKGROUPID, taskgroupid);
        XMLTools.setAttribute(e, ENABLED, enabled);
        XMLTools.setAttribute(e, SRCID, srcid);
        // Written as text so setIsService(String) can parse it back when the element is read.
        XMLTools.setAttribute(e, ISSERVICE, isService.toString());
        // Properties are written only when present; on reading, a missing props element leaves the
        // current props unchanged.
        if(props != null)
        {
            Element el = doc.createElement(PROPS);
            e.appendChild(el);
            XMLTools.appendObjectTo(props, el);
        }
        return e;
    }

    /**
     * Builds the copy field by field. Dates are shared by reference, so mutating one instance's
     * Date also changes the other's.
     */
    public TaskData clone()
    {
        TaskData newObj = new TaskData();
        // Assigned directly because setTaskid(int) would unbox a null id and throw
        // NullPointerException.
        newObj.taskid = taskid;
        newObj.setTaskTypeId(taskTypeId);
        newObj.setTaskgroupid(taskgroupid);
        newObj.setName(name);
        newObj.setClassname(classname);
        newObj.setStartts(startts);
        newObj.setEndts(endts);
        // Same unboxing guard: setPeriod(long) cannot take a null period, so the copy keeps null
        // when the source has none.
        if (this.period != null)
        {
            newObj.setPeriod(this.period.longValue());
        }
        newObj.setSchedulerid(schedulerid);
        newObj.setEnabled(enabled);
        newObj.setIsService(isService);
        if (this.props != null)
        {
            // A cloned table lets the copy add or remove properties without touching the original.
            newObj.setProperties((Properties)props.clone());
        }
        newObj.setSrcid(srcid);
        return newObj;
    }

    /**
     * Constroi um objeto TaskData a partir de um elemento de XML.
     *
     * @param e elemento XML de onde vao ser retiradas as informacoes.
     *
     * @return Object representando o TaskData.
     *
     * @throws XMLException caso ocorra algum erro durante a construcao do objeto.
     */
    public Object buildFromXMLElement(Element e) throws XMLException
    {
        String tmp = null;
        // DOM getAttribute returns "" for a missing attribute, and the String setters map "" to
        // null, so absent ids, dates and periods end up null.
        setTaskid(e.getAttribute(TASKID));
        setName(e.getAttribute(NAME));
        tmp = e.getAttribute(TASKTYPEID);
        // Type, enabled, scheduler, group and source ids are set only when their attribute is
        // non-empty; otherwise the current values stay (null or 0 on a fresh object).
        if((tmp != null) && (!"".equals(tmp)))
        {
            setTaskTypeId(Integer.parseInt(tmp));
        }
        setClassname(e.getAttribute(CLASSNAME));
        setStartts(e.getAttribute(STARTTS));
        setEndts(e.getAttribute(ENDTS));
        setPeriod(e.getAttribute(PERIOD));
        tmp = e.getAttribute(ENABLED);
        if(!StringTools.isEmpty(tmp))
        {
            setEnabled(Integer.parseInt(tmp));
        }
        tmp = e.getAttribute(SCHEDULERID);
        if(!StringTools.isEmpty(tmp))
        {
            setSchedulerid(Integer.parseInt(tmp));
        }
        tmp = e.getAttribute(TASKGROUPID);
        if(!StringTools.isEmpty(tmp))
        {
            setTaskgroupid(Integer.parseInt(tmp));
        }
        tmp = e.getAttribute(SRCID);
        if(!StringTools.isEmpty(tmp))
        {
            setSrcid(tmp);
        }
        // A missing attribute arrives as "" and resets the flag to FALSE.
        setIsService(e.getAttribute(ISSERVICE));
        // getElementsByTagName searches all descendants; only the first "props" element found is
        // used, and its first child node holds the serialized Properties.
        NodeList nodelist = e.getElementsByTagName(PROPS);
        if(nodelist != null && nodelist.getLength() > 0)
        {
            Element el = (Element)nodelist.item(0);
            props = (Properties)XMLTools.readObjectFrom(el.getFirstChild());
        }
        return this;
    }

    public boolean isEnabled()
    {
        if(enabled == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void setEnabled(int enabled)
    {
        this.enabled = enabled;
    }

    public Integer getTaskTypeId()
    {
        return taskTypeId;
    }

    public void setTaskTypeId(Integer taskTypeId)
    {
        this.taskTypeId = taskTypeId;
    }

    public Integer getSchedulerid()
    {
        return schedulerid;
    }

    public void setSchedulerid(Integer schedulerid)
    {
        this.schedulerid = schedulerid;
    }

    public Integer getTaskgroupid()
    {
        return taskgroupid;
    }

    public void setTaskgroupid(Integer taskgroupid)
    {
        this.taskgroupid = taskgroupid;
    }

    /**
     * Lists only the id and the timing fields, for example "taskid:5 period:60000"; unset dates
     * and period are omitted.
     */
    public String toString()
    {
        StringBuffer resp = new StringBuffer();
        resp.append("taskid:" + taskid);
        if(startts != null)
        {
            resp.append(" startts:" + DateTools.toString(startts));
        }
        if(endts != null)
        {
            resp.append(" endts:" + DateTools.toString(endts));
        }
        if(period != null)
        {
            resp.append(" period:" + period);
        }
        return resp.toString();
    }
}
