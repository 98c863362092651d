/*
 * Hands out four RxJava schedulers, each backed by its own single-thread executor. Work on any one
 * scheduler runs one task at a time in submission order, while the four streams run alongside each
 * other. Each instance creates its own four threads.
 */
package studio.cymevia.clipboard.util

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

class SchedulerProvider {

    private val ioScheduler:     Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    private val uploadScheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    private val downloadScheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    private val persistenceScheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

    fun io(): Scheduler {
        return ioScheduler
    }

    fun upload(): Scheduler {
        return uploadScheduler
    }

    fun download(): Scheduler {
        return downloadScheduler
    }

    fun persistence(): Scheduler {
        return persistenceScheduler
    }
}
