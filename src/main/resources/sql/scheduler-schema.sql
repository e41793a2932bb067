-- Scheduler schema for PostgreSQL. Load once into an empty database, e.g.
--   psql -U scheduler -d scheduler -f scheduler-schema.sql
-- Every id and count is NUMERIC, so the JDBC driver returns BigDecimal as the code expects.
-- Each table fed by QueryManager.readSequence(table) has a sequence named <table>_seq.

CREATE TABLE component (
    componentid     NUMERIC(10) PRIMARY KEY,
    comptypeid      NUMERIC(10) NOT NULL,
    hostid          NUMERIC(10)
);

CREATE TABLE scheduler (
    schedulerid     NUMERIC(10) PRIMARY KEY,
    componentid     NUMERIC(10) REFERENCES component(componentid)
);

CREATE TABLE task (
    taskid          NUMERIC(10) PRIMARY KEY,
    name            VARCHAR(255),
    classname       VARCHAR(255),
    tasktypeid      NUMERIC(10),
    schedulerid     NUMERIC(10) REFERENCES scheduler(schedulerid),
    startts         TIMESTAMP,
    endts           TIMESTAMP,
    period          NUMERIC(19),
    enabled         NUMERIC(1) DEFAULT 0 NOT NULL,
    taskgroupid     NUMERIC(10),
    srcid           NUMERIC(10),
    isservice       NUMERIC(1) DEFAULT 0 NOT NULL
);
CREATE INDEX task_schedulerid_idx ON task(schedulerid);

CREATE TABLE task_props (
    taskid          NUMERIC(10) NOT NULL REFERENCES task(taskid) ON DELETE CASCADE,
    name            VARCHAR(255) NOT NULL,
    value           VARCHAR(4000),
    PRIMARY KEY (taskid, name)
);

CREATE TABLE taskstatus (
    taskid          NUMERIC(10) PRIMARY KEY REFERENCES task(taskid) ON DELETE CASCADE,
    ts              TIMESTAMP,
    exitcode        VARCHAR(20),
    status          VARCHAR(20),
    nextexects      TIMESTAMP,
    lastexects      TIMESTAMP,
    taskidparent    NUMERIC(10),
    taskrunid       NUMERIC(19),
    execpct         NUMERIC(7,4)
);

CREATE SEQUENCE task_run_seq;
CREATE TABLE task_run (
    taskrunid           NUMERIC(19) PRIMARY KEY,
    taskid              NUMERIC(10) NOT NULL,
    startts             TIMESTAMP,
    startlogid          NUMERIC(19),
    lastlogid           NUMERIC(19),
    exitcode            VARCHAR(20),
    status              VARCHAR(20),
    taskidparent        NUMERIC(10),
    elapsed             NUMERIC(19),
    elapsedextraction   NUMERIC(19),
    elapsedload         NUMERIC(19),
    newentities         NUMERIC(19),
    loadedconf          NUMERIC(19),
    loadedts            NUMERIC(19),
    loadedobjrel        NUMERIC(19),
    loadedentities      NUMERIC(19),
    taskexecreqid       NUMERIC(10)
);
CREATE INDEX task_run_taskid_idx ON task_run(taskid);

CREATE TABLE task_run_props (
    taskrunid       NUMERIC(19) NOT NULL REFERENCES task_run(taskrunid) ON DELETE CASCADE,
    name            VARCHAR(255) NOT NULL,
    value           VARCHAR(4000),
    PRIMARY KEY (taskrunid, name)
);

CREATE SEQUENCE task_log_seq;
CREATE TABLE task_log (
    tasklogid       NUMERIC(19) PRIMARY KEY DEFAULT nextval('task_log_seq'),
    taskid          NUMERIC(10),
    ts              TIMESTAMP,
    type            VARCHAR(20),
    message         VARCHAR(4000),
    errorcode       VARCHAR(64)
);
CREATE INDEX task_log_taskid_idx ON task_log(taskid, tasklogid);

CREATE SEQUENCE task_exec_req_seq;
CREATE TABLE task_exec_req (
    taskexecreqid   NUMERIC(10) PRIMARY KEY,
    taskid          NUMERIC(10),
    ts              TIMESTAMP,
    reqtype         VARCHAR(20),
    exects          TIMESTAMP,
    status          VARCHAR(255),
    position        NUMERIC(10),
    taskpsetid      NUMERIC(10)
);
CREATE INDEX task_exec_req_status_idx ON task_exec_req(status);

CREATE TABLE task_exec_req_props (
    taskexecreqid   NUMERIC(10) NOT NULL REFERENCES task_exec_req(taskexecreqid) ON DELETE CASCADE,
    name            VARCHAR(255) NOT NULL,
    value           VARCHAR(4000),
    PRIMARY KEY (taskexecreqid, name)
);

CREATE SEQUENCE audit_msg_seq;
CREATE TABLE audit_msg (
    auditmsgid      NUMERIC(19) PRIMARY KEY DEFAULT nextval('audit_msg_seq'),
    ts              TIMESTAMP,
    auditactionid   NUMERIC(10),
    componentid     NUMERIC(10),
    subcomponent    VARCHAR(255),
    message         VARCHAR(4000),
    elapsed         NUMERIC(19)
);

CREATE SEQUENCE audit_msg_series_seq;
CREATE TABLE audit_msg_series (
    auditmsgid      NUMERIC(19) PRIMARY KEY DEFAULT nextval('audit_msg_series_seq'),
    ts              TIMESTAMP,
    auditactionid   NUMERIC(10),
    componentid     NUMERIC(10),
    subcomponent    VARCHAR(255),
    message         VARCHAR(4000)
);

CREATE TABLE conf_props (
    name            VARCHAR(255) PRIMARY KEY,
    value           VARCHAR(4000)
);

-- The primary scheduler 0 runs as component 2 of type 0 (primary scheduler).
INSERT INTO component(componentid, comptypeid, hostid) VALUES (2, 0, 0);
INSERT INTO scheduler(schedulerid, componentid) VALUES (0, 2);
