insert overwrite table sales_daily select day, sum(amount) from sales group by day;
