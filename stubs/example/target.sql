-- The PostgreSQL target of the example's work SCOTT.EMP. Its two rows are the copy of what
-- 1_101.arc left in SCOTT.EMP: the replication starts after that log.
create schema if not exists hr;
drop table if exists hr.employee;
create table hr.employee (emp_id integer primary key, full_name varchar(100), hired timestamp, salary numeric(10, 2));
insert into hr.employee values (1, 'Ann', '2020-03-01', 1000), (2, 'Bob', '2021-06-15', 1200);
