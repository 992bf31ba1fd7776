/*
 * Reads every stored job result from the repository and copies each one into a new ContentValues
 * row. The list is rebuilt on each call and is empty when nothing is stored.
 */
package app.data;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import app.job.JobResult;
import app.task.store.JobResultRepository;

/**
 * Hands out the task SDK's stored job results as parcelable rows (id, jobId, data).
 */
public class DataProvider {
    public final JobResultRepository repository;

    public DataProvider(JobResultRepository repository) {
        this.repository = repository;
    }

    /**
     * Rows come out in the order the repository gives them.
     */
    public List<ContentValues> getJobResults() {
        List<ContentValues> rows = new ArrayList<>();
        for (JobResult result : repository.getResults()) {
            ContentValues row = new ContentValues();
            row.put("id", result.getId());
            row.put("jobId", result.getJobId());
            row.put("data", result.getData());
            rows.add(row);
        }
        return rows;
    }
}
