print("etl from dbfs")
