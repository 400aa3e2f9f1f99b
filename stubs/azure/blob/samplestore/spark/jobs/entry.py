from pyspark.sql import SparkSession
spark = SparkSession.builder.appName("entry").getOrCreate()
spark.read.table("sales").groupBy("day").count().write.saveAsTable("sales_counts")
