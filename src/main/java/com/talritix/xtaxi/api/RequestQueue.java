/*
 * Sends HTTP requests one at a time, highest priority first. add wraps each request's complete
 * callback so that finishing it runs taskCompleted, which clears currentTask and sends the next
 * task from the PriorityQueue. New tasks only wait while currentTask is set. Requests are sent
 * only from add when idle and from a completion. A request whose complete callback never fires
 * therefore holds back every later one.
 */
package com.talritix.xtaxi.api;

import com.bravalin.httprequests.HttpRequest;
import com.bravalin.httprequests.user_interfaces.CompleteCallback;
import com.talritix.xtaxi.loggers.Logger;

import java.util.PriorityQueue;

public class RequestQueue {

    private Logger log = new Logger(getClass());

    /**
     * Incremented before use, so the first task gets id 1; ids only appear in log output.
     */
    private int last_id = 0;

    //Task
    private PriorityQueue<Task> queue = new PriorityQueue<>(5, new TaskComparator());
    /**
     * Set from the moment a task is sent until its complete callback runs.
     */
    private Task currentTask;

    private class TaskComparator implements java.util.Comparator<Task>{
        @Override
        public int compare(Task l , Task r){
            // Higher priority sorts first. For l MEDIUM (1) and r HIGH (2), 2 - 1 = 1 > 0, so r
            // goes ahead. On equal priority, the earlier-created task has the smaller timestamp,
            // gets a negative result and goes first.
            int pDif = toInt(r.getPriority()) - toInt(l.getPriority());
            if(pDif == 0)
                pDif = (int) (l.getTimeStamp() - r.getTimeStamp());
            return pDif;
        }
    }

    public enum Priority {
        LOW, MEDIUM, HIGH
    }

    public void add(HttpRequest request){
        add(request, Priority.MEDIUM, "");
    }

    public void add(HttpRequest request, String tag){
        add(request, Priority.MEDIUM, tag);
    }

    public void add(HttpRequest request, Priority priority){
        add(request, priority, "");
    }

    public void add(HttpRequest request, Priority priority, String tag){
        injectCompleteAction(request);
        // The callback must be wrapped before the task can be sent. Example: a HIGH auth added
        // while A runs and MEDIUM tasks B and C wait is sent right after A, ahead of B.
        queue.add(new Task().setRequest(request).setId(++last_id).setPriority(priority).setTag(tag));
        // The head task is sent only when no other request is running; otherwise the running
        // one's completion sends it.
        if(currentTask == null)
            performNextTask();
    }

    /**
     * Puts the running Task object back in the queue without sending it. Its original timestamp
     * and priority place it again when the current request completes. Its complete callback is
     * already wrapped, so the caller's complete callback runs once per send.
     */
    public void repeatCurrentOneTime(){
        if(currentTask == null)
            log.i("Nothing to repeat!");
        else {
            log.i("Repeat "+currentTask.getId()+" "+currentTask.getTag()+" task.");
            log.v("Tasks in queue: "+queue.toString());
            try {
                queue.add(currentTask);
            } catch (NullPointerException e){
                e.printStackTrace();
                log.e("Error on repeat task! "+e);
            }
        }
    }

    private void performNextTask(){
        log.v("PerformNextTask\nTasks in queue: "+queue.toString());
        // With an empty queue, currentTask keeps its previous value.
        if(queue.size() == 0 || (currentTask = queue.poll()) == null)
            log.d("Nothing to perform.");
        else {
            log.d("Perform "+currentTask.getId()+" "+currentTask.getTag()+" task.");
            // The send returns at once; its wrapped complete callback later calls taskCompleted.
            currentTask.request.send();
        }
    }

    private void taskCompleted(){
        if(currentTask != null)
            log.d("Complete "+currentTask.getId()+" "+currentTask.getTag()+" task.");
        // Cleared before polling, so if the queue is now empty the next add finds currentTask null
        // and sends at once.
        currentTask = null;
        performNextTask();
    }

    private void injectCompleteAction(HttpRequest request){
        final CompleteCallback originalCallback = request.getComplete();
        request.complete(new CompleteCallback() {
            @Override
            public void call(int i) {
                taskCompleted();
                // The queue moves on before the caller's callback runs, so the next request is
                // already sent by then. The request must already have a complete callback, which
                // every request from RequestCollector does.
                originalCallback.call(i);
            }
        });
    }

    public RequestQueue() {
    }

    private static class Task{

        private HttpRequest request;
        private Priority priority;
        private int id;
        private String tag;
        /**
         * Taken when the Task is built in add; it is the tie-breaker within one priority.
         */
        private long timeStamp = System.currentTimeMillis();

        public HttpRequest getRequest() {
            return request;
        }

        public Priority getPriority() {
            return priority;
        }

        public int getId() {
            return id;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public String getTag() {
            // Null tags show as "" in logs, while toString prints the raw field.
            return tag == null ? "" : tag;
        }

        public Task setId(int id) {
            this.id = id;
            return this;
        }

        public Task setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public Task setRequest(HttpRequest request) {
            this.request = request;
            return this;
        }

        public Task setTag(String tag) {
            this.tag = tag;
            return this;
        }

        @Override
        public String toString() {
            return "Task{" +
                    "id=" + id +
                    ", tag='" + tag + '\'' +
                    ", priority=" + priority +
                    '}';
        }
    }

    /**
     * Mapping used only by the comparator; any value other than LOW or MEDIUM counts as HIGH.
     */
    private static int toInt(Priority priority){
        switch (priority){
            case LOW:
                return 0;
            case MEDIUM:
                return 1;
            default:
                return 2;
        }
    }
}
