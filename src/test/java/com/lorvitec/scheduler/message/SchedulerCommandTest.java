/*
 * Round-trips scheduler messages through MessageUtils.prepareTextForSending and
 * readMessageFromReceived. The first test fills a SchedulerCommand with a task, a request, a
 * status, chain entries and additional properties. It compares the date and Properties fields
 * directly and every other field by serialising the copy again and comparing the two texts. The
 * second test injects empty chain elements into the XML and checks the defaults of the resulting
 * objects and their clones. The third test round-trips configuration, service-log and task-run
 * messages.
 */
package com.lorvitec.scheduler.message;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvitec.cpit.logger.Logger;
import com.lorvitec.cpit.messaging.message.Message;
import com.lorvitec.cpit.messaging.message.MessageUtils;
import com.lorvitec.cpit.util.list.LimitedSizeLinkedList;
import com.lorvitec.scheduler.data.ServiceStatus;
import com.lorvitec.scheduler.data.TaskData;
import com.lorvitec.scheduler.data.TaskExecReq;
import com.lorvitec.scheduler.data.TaskStatus;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** A scheduler command travels as XML text and comes back unchanged. */
public class SchedulerCommandTest {

    @Test
    void commandWithTaskRequestAndStatusComesBackUnchanged() throws Exception {
        // The timestamp has a non-zero millisecond part (123), so a format that dropped
        // milliseconds would fail the date assertions.
        Date ts = new Date(1700000000123L);
        Properties props = new Properties();
        // The value contains XML markup characters, quotes and the separators '=', ';' and ',', so
        // escaping in every serialised form is exercised.
        props.setProperty("path", "a<b>&\"c\" = d;e,f");
        props.setProperty("taskpsetid", "7");

        TaskData task = new TaskData();
        task.setTaskid(2001);
        task.setName("t2001");
        task.setClassname("com.lorvitec.scheduler.task.TesterTask");
        task.setStartts(ts);
        task.setPeriod(60000L);
        task.setEnabled(1);
        task.setProperties(props);
        TaskExecReq ter = new TaskExecReq();
        ter.setTaskexecreqid(2002);
        ter.setTaskid(2001);
        ter.setPosition(3);
        ter.setTs(ts);
        ter.setReqtype(TaskExecReq.CMD_RUN);
        ter.setStatus(TaskExecReq.STATUS_TODO);
        ter.setProps(props);
        TaskStatus status = new TaskStatus();
        status.setTaskid(2001);
        status.setStatus(TaskStatus.ENDED);
        status.setExitcode("OK");
        status.setNextexects(ts);
        status.setTaskidparent(2000);
        status.setUpdateNextExec(true);
        status.setTaskRunId(2003L);

        SchedulerCommand sent = new SchedulerCommand.Builder(SchedulerCommand.UPDATE_TASK_STATUS)
                .id("TER_2002").schedulerId(2).ts(ts).taskData(task).taskExecReq(ter).taskStatus(status).build();
        sent.setTaskIntoTaskChain(task);
        sent.setTaskStatusIntoTaskChainStatus(status);
        sent.setServiceLogRequest(true);
        sent.setLogLines(40);
        // The immutable map stays as the expected value, and a mutable copy is handed to the
        // command.
        Map<String, String> add = Map.of(SchedulerCommand.ADDPROP_LOG_CHUNK_START, "10", "logFile", "x=y.log");
        sent.setAdditionalCommandProperties(new HashMap<>(add));

        String text = MessageUtils.prepareTextForSending(sent);
        SchedulerCommand back = (SchedulerCommand) MessageUtils.readMessageFromReceived(text, true);

        assertEquals(ts, back.getTaskExecReq().getTs());
        assertEquals(props, back.getTaskExecReq().getProps());
        assertEquals(props, back.getTask().getProperties());
        assertEquals(ts, back.getTaskStatus().getNextexects());
        assertEquals(add, back.getAdditionalCommandProperties());
        // Every other field: the command read back writes the same text (the Base64 properties
        // carry a time stamp, so they are compared above).
        String cdata = "<!\\[CDATA\\[.*?]]>";
        assertEquals(text.replaceAll(cdata, ""), MessageUtils.prepareTextForSending(back).replaceAll(cdata, ""));
    }

    private static Message roundTrip(Message m) throws Exception {
        return MessageUtils.readMessageFromReceived(MessageUtils.prepareTextForSending(m), true);
    }

    @Test
    void bareEntriesAreReadAndCopied() throws Exception {
        SchedulerCommand sent = new SchedulerCommand.Builder(SchedulerCommand.SCHEDULE_TASK)
                .taskData(new TaskData()).taskExecReq(new TaskExecReq()).build();
        String end = "</" + SchedulerCommand.class.getName() + ">";
        // Empty TASKCHAIN0 and TASKCHAINSTATUS0 elements are spliced in just before the closing
        // root tag, producing entries with no content that the reader must handle.
        String text = MessageUtils.prepareTextForSending(sent).replace(end, "<TASKCHAIN0/><TASKCHAINSTATUS0/>" + end);

        // The preemptive timeout turns a reader that loops on the bare entries into a failure
        // after 10 seconds instead of a hung build.
        SchedulerCommand back = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> (SchedulerCommand) MessageUtils.readMessageFromReceived(text, true));
        assertNull(back.getTaskChain());
        assertNull(back.getTaskChainStatus());
        // A TaskData sent with nothing set comes back with period 0, and cloning it yields
        // TaskData.WRONG_TASK as its taskid.
        assertEquals(0, back.getTask().getPeriod());
        assertEquals(TaskData.WRONG_TASK, back.getTask().clone().getTaskid());
        assertNull(back.getTaskExecReq().getProperty("a"));
        assertNull(new ServiceStatus().clone().getServiceid());
    }

    @Test
    void otherMessagesComeBackUnchanged() throws Exception {
        SchedulerConfiguration conf = new SchedulerConfiguration();
        conf.setComponentId(3);
        conf.setComponenttypeId(4);
        SchedulerConfiguration confBack = (SchedulerConfiguration) roundTrip(conf);
        assertEquals(List.of(3, 4), List.of(confBack.getComponentId(), confBack.getComponenttypeId()));

        ServiceLogMessage log = new ServiceLogMessage();
        log.setServiceId(5);
        assertEquals(5, ((ServiceLogMessage) roundTrip(log)).getServiceId());

        // Capacity is 20 and 12 entries are added, so no entry is evicted and the round-tripped
        // list must hold all 12.
        LimitedSizeLinkedList<Logger.InnerLogEntry> entries = new LimitedSizeLinkedList<>(20);
        for (int i = 0; i < 12; i++) {
            // InnerLogEntry is an inner class, so it is created through a Logger instance with the
            // qualified new syntax.
            Logger.InnerLogEntry entry = Logger.getLogger(getClass()).new InnerLogEntry();
            entry.ts = 1700000000000L + i;
            entry.level = "INFO";
            entry.message = "line " + i;
            entries.add(entry);
        }
        TaskRunMessage run = new TaskRunMessage();
        run.setTaskId(6);
        run.setLogentries(entries);
        // The lists are compared through their toString text, which covers the timestamp, level
        // and message of each entry in order.
        assertEquals(entries.toString(), ((TaskRunMessage) roundTrip(run)).getLogentries().toString());
    }
}
