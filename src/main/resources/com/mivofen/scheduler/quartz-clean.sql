-- Empties the Quartz tables, children before parents.
DELETE FROM sti.qrtz_fired_triggers;
DELETE FROM sti.qrtz_paused_trigger_grps;
DELETE FROM sti.qrtz_scheduler_state;
DELETE FROM sti.qrtz_locks;
DELETE FROM sti.qrtz_simple_triggers;
DELETE FROM sti.qrtz_cron_triggers;
DELETE FROM sti.qrtz_simprop_triggers;
DELETE FROM sti.qrtz_blob_triggers;
DELETE FROM sti.qrtz_triggers;
DELETE FROM sti.qrtz_job_details;
DELETE FROM sti.qrtz_calendars;
