/*
 * Joins added jobs one at a time, in order of addition, inside coroutines launched in the given
 * context.
 */
package com.torravik.cubiio2

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TaskQueue(override val coroutineContext: CoroutineContext) : CoroutineScope {
    private val list = ArrayDeque<Job>()
    private var mutex = Mutex()

    /**
     * doTask launches in this queue's scope, not runBlocking's, so add does not wait for any job.
     */
    fun add(element: Job) = runBlocking {
        list.add(element)
        //list's size==1，在协程内运行等待任务完成，有新任务加入就等待执行
        if (list.size == 1) {
            doTask()
        }
    }

    private fun doTask() {
        launch {
            while (list.isNotEmpty()) {
                //此处会等到任务执行完毕，等待有新的任务来了调用doTask. 如果有一个任务流，那么不会退出
                mutex.withLock {
                    val job = list.removeFirstOrNull()
                    job?.join()
                }
            }
        }
    }
}
