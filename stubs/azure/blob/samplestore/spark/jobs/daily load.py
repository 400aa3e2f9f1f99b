print('daily load')
