# Databricks notebook source
df = spark.read.table("staging.sales")
df.write.mode("overwrite").saveAsTable("sales")
