print("main job")
