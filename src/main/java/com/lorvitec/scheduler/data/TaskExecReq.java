package com.lorvitec.scheduler.data;

import com.lorvitec.cpit.util.text.DateTools;
import com.lorvitec.cpit.util.text.StringTools;
import com.lorvitec.cpit.xmlser.XMLSerializable;
import com.lorvitec.cpit.xmlser.XMLTools;

import java.util.Date;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Classe simples que representa uma requisicao de execucao de tarefa do servidor.
 */
public class TaskExecReq implements XMLSerializable {
    /**
     * This is the attribute name for the position field. XML readers must use "taskposition", not
     * "position".
     */
    private static final String TASKPOSITION = "taskposition";
	private static final long serialVersionUID = 8881529625897945706L;
    
    public static final String CMD_KILL = "KILL";
    public static final String CMD_RUN = "RUN";
    public static final String CMD_SCHEDULE = "SCHEDULE";
    public static final String CMD_STOP = "STOP";
    public static final String CMD_SHUTDOWN = "SHUTDOWN";
    public static final String CMD_SUSPEND = "SUSPEND";
    public static final String CMD_RESUME = "RESUME";

    public static final String STATUS_TODO = "TODO";
    public static final int STARTUP_REMOTE_EXEC_ID = -1;
    public static final String TO_EXEC = "ToExec";
    public static final String STATUS_RETRY = "RETRY";
    public static final String STATUS_DONE = "DONE";
    public static final String STATUS_NOTHING_TO_KILL = "NOTHING_TO_KILL";
    public static final String STATUS_KILLED_BUT_NOT_TERMINATED = "KILLED_BUT_NOT_TERMINATED";
    public static final String STATUS_ALREADY_STOPPED = "ALREADY_STOPPED";
    public static final String STATUS_ALREADY_RUNNING = "ALREADY_RUNNING";
    public static final String STATUS_ALREADY_SCHEDULED = "ALREADY_SCHEDULED";
    public static final String STATUS_ENQUEUED = "ENQUEUED";    
    public static final String STATUS_NOT_IMPLEMENTED = "NOT_IMPLEMENTED";
    public static final String STATUS_TOO_MANY_RETRIES = "TOO_MANY_RETRIES";
    public static final String STATUS_PROCESSING = "PROCESSING";

    public static final String TASKEXECREQID = "taskexecreqid";
    /**
     * The text matches the property key that TaskData.getTaskPsetId reads from its props.
     */
    public static final String TASKPSETID = "taskpsetid";
    public static final String TASKID = "taskid";
    public static final String TS = "ts";
    public static final String REQTYPE = "reqtype";
    public static final String EXECTS = "exects";
    public static final String STATUS = "status";

    /**
     * Column positions follow the order taskexecreqid, taskid, ts, reqtype, exects, status.
     * position, taskpsetid and props have no column index.
     */
    public static final int TASKEXECREQID_COLUMN_INDEX = 0;
    public static final int TASKID_COLUMN_INDEX = 1;
    public static final int TS_COLUMN_INDEX = 2;
    public static final int REQTYPE_COLUMN_INDEX = 3;
    public static final int EXECTS_COLUMN_INDEX = 4;
    public static final int STATUS_COLUMN_INDEX = 5;

    private static final String PROPS = "props";

	/**
     * Identificador unico das requisicoes no sistema.
     */
    protected Integer taskexecreqid;
    
    /**
     * Identificador associado ao cadastro de parametros para execucao.
     */
    protected Integer taskpsetid;

    /**
     * Identificador unico da tarefa no sistema.
     */
    protected Integer taskid;

    /**
     * Posicao da tarefa.
     */
    protected Integer position;

    /**
     * Timestamp indicando quando foi feita a requisicao.
     */
    protected Date ts;

    /**
     * Tipo de requisicao.
     */
    protected String reqtype;

    /**
     * Timestamp indicando a data de efetiva execucao da requisicao.
     */
    protected Date exects;

    /**
     * Status da execucao da requisicao.
     */
    protected String status;

    /**
     * Propriedades customizaveis do cliente da requisicao.
     */
    protected Properties props;

    /**
     * Retorna o identificador unico da requisicao.
     *
     * @return o identificador unico da requisicao.
     */
    public Integer getTaskexecreqid() {
        return taskexecreqid;
    }

    /**
     * Retorna o identificador unico da tarefa associada.
     *
     * @return o identificador unico da tarefa associada.
     */
    public Integer getTaskid() {
        return taskid;
    }

    /**
     * Retorna o timestamp da requisicao.
     *
     * @return o timestamp da requisicao.
     */
    public Date getTs() {
        return ts;
    }

    /**
     * Retorna o tipo da requisicao.
     *
     * @return o tipo da requisicao.
     */
    public String getReqtype() {
        return reqtype;
    }

    /**
     * Retorna o timestamp da execucao da requisicao.
     *
     * @return o timestamp da execucao da requisicao.
     */
    public Date getExects() {
        return exects;
    }

    /**
     * Retorna o status da execucao da requisicao.
     *
     * @return o status da execucao da requisicao.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Seta o identificador unico da requisicao.
     *
     * @param taskexecreqid o identificador unico da requisicao.
     */
    public void setTaskexecreqid(Integer taskexecreqid) {
        this.taskexecreqid = taskexecreqid;
    }

    /**
     * Seta o identificador unico da tarefa associada a requisicao.
     *
     * @param taskid o identificador unico da tarefa associada a requisicao.
     */
    public void setTaskid(Integer taskid) {
        this.taskid = taskid;
    }

    /**
     * Seta o timestamp da requisicao.
     *
     * @param ts o timestamp da requisicao.
     */
    public void setTs(Date ts) {
        this.ts = ts;
    }

    /**
     * Retorna a posicao da tarefa.
     *
     * @return the position
     */
    public Integer getPosition() {
        return position;
    }

    /**
     * Seta a posicao do tarefa.
     *
     * @param position the position
     */
    public void setPosition(Integer position) {
        this.position = position;
    }    
    
    /**
     * Seta o tipo da requisicao.
     *
     * @param reqtype o tipo da requisicao.
     */
    public void setReqtype(String reqtype) {
        this.reqtype = reqtype;
    }

    /**
     * Seta o timestamp de execucao da requisicao.
     *
     * @param exects o timestamp de execucao da requisicao.
     */
    public void setExects(Date exects) {
        this.exects = exects;
    }

    /**
     * Seta o status da execucao da requisicao.
     *
     * @param status o status da execucao da requisicao.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Seta o identificador unico da requisicao.
     *
     * @param taskexecreqid o identificador unico da requisicao.
     */
    public void setTaskexecreqid(String taskexecreqid) {
        // Empty or null clears the id. Non-numeric text throws NumberFormatException.
        if (taskexecreqid == null || taskexecreqid.length() == 0) {
            this.taskexecreqid = null;
        } else {
            this.taskexecreqid = new Integer(taskexecreqid);
        }
    }

    /**
     * Seta o identificador unico da tarefa associada a requisicao.
     *
     * @param taskid o identificador unico da tarefa associada a requisicao.
     */
    public void setTaskid(String taskid) {
        // Empty or null clears the id. Non-numeric text throws NumberFormatException.
        if (taskid == null || taskid.length() == 0) {
            this.taskid = null;
        } else {
            this.taskid = new Integer(taskid);
        }
    }

    /**
     * Seta a posicao do tarefa; vazio ou null resulta em 0.
     *
     * @param position the position
     */
    public void setPosition(String position) {
        // Empty or null gives 0, never null, so a missing taskposition attribute reads back as 0.
        if (position == null || position.length() == 0) {
            this.position = 0;
        } else {
            this.position = new Integer(position);
        }
    }    
    
    /**
     * Seta o timestamp da requisicao.
     *
     * @param ts o timestamp da requisicao.
     */
    public void setTs(String ts) {
        if (ts == null || ts.length() == 0) {
            this.ts = null;
        } else {
            this.ts = DateTools.toDate(ts);
        }
    }

    /**
     * Seta o timestamp de execucao da requisicao.
     *
     * @param exects o timestamp de execucao da requisicao.
     */
    public void setExects(String exects) {
        if (exects == null || exects.length() == 0) {
            this.exects = null;
        } else {
            this.exects = DateTools.toDate(exects);
        }
    }

    /**
     * Retorna as propriedades customizaveis do cliente da requisicao.
     *
     * @return as propriedades customizaveis do cliente da requisicao.
     */
    public Properties getProps() {
        return props;
    }

    /**
     * Seta as propriedades customizaveis do cliente da requisicao.
     *
     * @param props as propriedades customizaveis do cliente da requisicao.
     */
    public void setProps(Properties props) {
        this.props = props;
    }

    /**
     * Seta uma propriedade especifica na lista de propriedades do cliente da requisicao.
     *
     * @param name  o nome da propriedade.
     * @param value o valor da propriedade.
     */
    public void setProperty(String name, String value) {
        // props is created on first use. Later calls add to the same table and overwrite an
        // existing equal name.
        if (getProps() == null) {
            props = new Properties();
        }
        props.setProperty(name, value);
    }

    /**
     * Retorna o valor de uma propriedade a partir de seu nome.
     *
     * @param name o nome da propriedade.
     *
     * @return o valor da propriedade.
     */
    public String getProperty(String name) {
        return props == null ? null : props.getProperty(name);
    }

    /**
     * Retorna o identificador do cadastro de parametros associado.
     * @return O identificador do cadastro de parametros associado.
     */
    public Integer getTaskpsetid()
    {
        return taskpsetid;
    }

    /**
     * Define o identificador do cadastro de parametros associado.
     * @param taskpsetid - O identificador do cadastro de parametros associado.
     */
    public void setTaskpsetid(Integer taskpsetid)
    {
        this.taskpsetid = taskpsetid;
    }

    /**
     * Define o identificador do cadastro de parametros associado;
     * valor vazio mantem o atual.
     * @param taskpsetid - O identificador do cadastro de parametros associado.
     */
    public void setTaskpsetid(String taskpsetid)
    {
        // Empty or null leaves the current value in place, unlike the other String setters, which
        // clear it. Non-numeric text throws NumberFormatException.
        if (!StringTools.isEmpty(taskpsetid)) {
            this.taskpsetid = Integer.parseInt(taskpsetid);
        }
    }

    /**
     * Implementa XMLSerializable.toXMLElement().
     */
    public Element toXMLElement(Element father) {
        Document doc = father.getOwnerDocument();
        // The element is named after the runtime class, so subclasses write their own fully
        // qualified name.
        Element e = doc.createElement(getClass().getName());
        father.appendChild(e);
        XMLTools.setAttribute(e, TASKEXECREQID, taskexecreqid);
        XMLTools.setAttribute(e, TASKID, taskid);
        XMLTools.setAttribute(e, TASKPOSITION, position);
        XMLTools.setAttribute(e, TS, ts);
        XMLTools.setAttribute(e, REQTYPE, reqtype);
        XMLTools.setAttribute(e, EXECTS, exects);
        XMLTools.setAttribute(e, STATUS, status);
        // The attribute is omitted when null. When read back, the empty attribute leaves
        // taskpsetid as it was, which is null on a fresh object.
        if (taskpsetid != null) {
            XMLTools.setAttribute(e, TASKPSETID, taskpsetid);
        }
        // With props null no props element is written, and reading back leaves props unchanged.
        if (props != null) {
            Element el = doc.createElement(PROPS);
            e.appendChild(el);
            XMLTools.appendObjectTo(props, el);
        }
        return e;
    }

    /**
     * Constroi um objeto TaskExecReq a partir de um elemento de XML.
     *
     * @param e elemento XML de onde vao ser retiradas as informacoes.
     *
     * @return Object representando o TaskExecReq.
     */
    public Object buildFromXMLElement(Element e) {
        // Missing attributes arrive as empty strings. Ids and timestamps become null, position
        // becomes 0, and taskpsetid keeps its value. reqtype and status are set to the empty
        // string itself.
        setTaskexecreqid(e.getAttribute(TASKEXECREQID));
        setTaskid(e.getAttribute(TASKID));
        setPosition(e.getAttribute(TASKPOSITION));
        setTs(e.getAttribute(TS));
        setReqtype(e.getAttribute(REQTYPE));
        setExects(e.getAttribute(EXECTS));
        setStatus(e.getAttribute(STATUS));
        setTaskpsetid(e.getAttribute(TASKPSETID));

        // Only the first props element among all descendants is read, and only its first child
        // node.
        NodeList nodelist = e.getElementsByTagName(PROPS);
        if (nodelist != null && nodelist.getLength() > 0) {
            Element el = (Element)nodelist.item(0);
            props = (Properties)XMLTools.readObjectFrom(el.getFirstChild());
        }
        return this;
    }

    /**
     * Clona o objeto.
     *
     * @return Objeto da mesma classe, clonado a partir de this.
     */
    public TaskExecReq clone() {
        TaskExecReq ret = new TaskExecReq();
        // The argument's static type is Integer, which selects the Integer overloads, so null ids
        // and a null position stay null. The String overloads would turn a null position into 0.
        ret.setTaskexecreqid(taskexecreqid);
        ret.setTaskid(taskid);
        ret.setPosition(position);
        ret.setTs(ts);
        ret.setExects(exects);
        ret.setReqtype(reqtype);
        ret.setStatus(status);
        ret.setTaskpsetid(taskpsetid);
        // The Properties table is copied, so later changes on one object do not reach the other.
        // ts and exects are shared Date references.
        if (props != null) {
            ret.setProps((Properties)props.clone());
        }
        return ret;
    }

    /**
     * Retorna a representacao em string do objeto.
     *
     * @return Representacao em string do objeto.
     */
    public String toString() {
        StringBuilder resp = new StringBuilder();
        // taskid is always printed, as "taskid:null" when unset. The other listed fields appear
        // only when non-null, and ts, exects, taskpsetid and props never appear.
        resp.append("taskid:" + taskid);
        if (taskexecreqid != null) {
            resp.append(" taskexecreqid:" + taskexecreqid);
        }
        if (position != null) {
            resp.append(" position:" + position);
        }
        if (reqtype != null) {
            resp.append(" reqtype:" + reqtype);
        }
        if (status != null) {
            resp.append(" status:" + status);
        }
        return resp.toString();
    }
}
